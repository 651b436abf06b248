package plugin.tpngoogleplaygames;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import br.com.draderex.tpnlibrary.TPNBeforeResumeListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import org.love2d.android.GameActivity;

import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.RuntimeEvent;
import plugin.tpnlibrarybase.TPNActivityListener;

public class LuaLoader implements JavaFunction, TPNActivityListener, TPNBeforeResumeListener {
	private boolean isInitialized = false;
	private static final int LOAD_GAME_MAX_RETRIES = 2;
	private static final long LOAD_GAME_RETRY_BASE_DELAY_MS = 1500L;

	public LuaLoader() {
		TPNEnvironment.registerActivityListeners(this);
	}
	
	@Override
	public int invoke(LuaState L) {
		return L.pushModuleTable(new ModuleFunction[] {
			new ModuleFunction("initialize", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return initialize(L); } }),
			
			new ModuleFunction("hasGameNetworkGoogleMetadata", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return hasGameNetworkGoogleMetadata(L); } }),
			
			new ModuleFunction("checkLogin", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return checkLogin(L); } }),
			
			new ModuleFunction("unlockAchievement", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return unlockAchievement(L); } }),
			
			new ModuleFunction("incrementAchievement", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return incrementAchievement(L); } }),
			
			new ModuleFunction("setAchievementStepsAmount", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return setAchievementStepsAmount(L); } }),
			
			new ModuleFunction("updateLeaderboard", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return updateLeaderboard(L); } }),
			
			new ModuleFunction("showLeaderboards", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return showLeaderboards(L); } }),
			
			new ModuleFunction("showAchievements", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return showAchievements(L); } }),

			new ModuleFunction("loadGame", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return loadGame(L); } }),

			new ModuleFunction("saveGame", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return saveGame(L); } }),

			new ModuleFunction("deleteGame", new JavaFunction() {
				@Override
				public int invoke(LuaState L) { return deleteGame(L); } }),
		});
	}
	
	public int initialize(LuaState L) {
		PlayGamesSdk.initialize(TPNEnvironment.getActivity());

		/* Sinalizo que ele foi inicializado */
		isInitialized = true;
		return 0;
	}

	/*
		Ao voltar para o app, pego as infos de usuário (isAuthenticated), e mando pro Lua
	*/
	@Override
	public void onBeforeResume() {
		/* Se não foi inicializado, aborta */
		if (!isInitialized) return;

		/* Se o Activity não existe */
		GameActivity activity = TPNEnvironment.getActivity();
		if (activity == null) return;

		PlayGames.getGamesSignInClient(activity)
			.isAuthenticated()
			.addOnCompleteListener(isAuthenticatedTask -> {
				/* Verifico se o método de autenticação funcionou e se está conectado só agora, ou se já tinha sido antes */
				boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() && (isAuthenticatedTask.getResult() != null)) && isAuthenticatedTask.getResult().isAuthenticated();

				/* Passo isso para o Lua */
				RuntimeEvent event = new RuntimeEvent("GooglePlayGames/Native/isAuthenticated");
				event.put("isAuthenticated", isAuthenticated);
				TPNEnvironment.dispatchRuntimeEvent(event);
			});
	}

	public int hasGameNetworkGoogleMetadata(LuaState L) {
		boolean isValid = false;
		String message = "";

		/* Tento recuperar o App ID do Google do AppConfig */
		try {
			ApplicationInfo applicationInfo = TPNEnvironment.getActivity().getApplicationContext().getPackageManager().getApplicationInfo(
				TPNEnvironment.getActivity().getApplicationContext().getPackageName(),
				PackageManager.GET_META_DATA
			);

			Bundle data = applicationInfo.metaData;
			String gpgAppId = data.getString("com.google.android.gms.games.APP_ID");

			/* Verifico se ele existe */
			if (gpgAppId == null || gpgAppId.equals("REPLACE ME")) {
				message = "Missing or invalid `google_play_games_app_id` in AppConfig";
			}else {
				/* Marco que deu certo */
				isValid = true;
				message = "GPG App ID '" + gpgAppId + "' is valid";
			}
		}catch(NullPointerException nullPointerException) {
			message = "NullPointerException: " + nullPointerException.getMessage();
		}catch (PackageManager.NameNotFoundException nameNotFoundException) {
			message = "NameNotFoundException: " + nameNotFoundException.getMessage();
		}catch(Exception exception) {
			message = "Exception: " + exception.getMessage();
		}

		/* Retorno isso para o Lua */
		L.pushBoolean(isValid);
		L.pushString(message);
		return 2;
	}

	public int checkLogin(LuaState L) {
		boolean showLoginPopup = L.toBoolean(1);				/* Se pode abrir o pop-up de login caso o usuário não esteja conectado */
		LuaCallback luaOnComplete = LuaCallback.fromLua(L, 2);	/* Essa é a função CALLBACK (que pega aquilo despachado agora) */

		/*
			Temos de fazer dois passos:
			- Usar onde ela emite o PopUp (para logar o usuário)
			- Usar onde ela apenas verifica o estado atual da conexão
		*/

		/* Crio o cliente que fará a conexão do usuário com a conta (e abrirá o PopUp) */
		GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(TPNEnvironment.getActivity());

		/* Verifica se ele está conectado */
		gamesSignInClient.isAuthenticated()
			.addOnCompleteListener(isAuthenticatedTask -> {
				/* Verifico se o usuário está conectado agora */
				boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() && (isAuthenticatedTask.getResult() != null)) && isAuthenticatedTask.getResult().isAuthenticated();

				/* Verifica se o usuário já está autenticado. Se está, retorna verdadeiro lá para o Lua */
				if (isAuthenticated) {
					luaOnComplete.invokeWithDirectly(true, "user already logged in");
					return;
				}

				/* Se não está logado e não pode abrir o pop-up de login, simplesmente retornamos */
				if (!showLoginPopup) {
					luaOnComplete.invokeWithDirectly(false, "user not authenticated");
					return;
				}

				/* Se não está logado e pode abrir o pop-up, então tenta le conectar */
				gamesSignInClient.signIn()
					.addOnCompleteListener(signInTask -> {
						/* Verifico se o usuário está conectado agora (tento acessar o resultado apenas quando ele conseguir obter) */
						boolean hasLogged = (signInTask.isSuccessful() && (signInTask.getResult() != null)) && signInTask.getResult().isAuthenticated();

						/* Despacha a função mandando se conseguiu logar ou não */
						luaOnComplete.invokeWithDirectly(hasLogged, hasLogged ? "user has logged in" : "user failed to login");
					});
		});

		return 0;
	}

	public int unlockAchievement(LuaState L) {
		String achievementId = L.toString(1);
		if ((achievementId == null) || achievementId.isEmpty()) {
			return 0;
		}

		AchievementsClient achievementsClient = PlayGames.getAchievementsClient(TPNEnvironment.getActivity());
		achievementsClient.unlock(achievementId);
		return 0;
	}

	public int incrementAchievement(LuaState L) {
		String achievementId = L.toString(1);
		int amount = L.toInteger(2);

		if ((achievementId == null) || achievementId.isEmpty() || (amount <= 0)) {
			return 0;
		}

		AchievementsClient achievementsClient = PlayGames.getAchievementsClient(TPNEnvironment.getActivity());
		achievementsClient.increment(achievementId, amount);
		return 0;
	}

	public int setAchievementStepsAmount(LuaState L) {
		String achievementId = L.toString(1);
		int amount = L.toInteger(2);

		if ((achievementId == null) || achievementId.isEmpty() || (amount <= 0)) {
			return 0;
		}

		AchievementsClient achievementsClient = PlayGames.getAchievementsClient(TPNEnvironment.getActivity());
		achievementsClient.setSteps(achievementId, amount);
		return 0;
	}

	public int updateLeaderboard(LuaState L) {
		String leaderboardId = L.toString(1);
		long score = (long) L.toNumber(2);

		/* Se não for um identificador de placar válido, aborta */
		if ((leaderboardId == null) || leaderboardId.isEmpty()) return 0;

		/* Atualiza o placar no Google Play Games */
		LeaderboardsClient leaderboardsClient = PlayGames.getLeaderboardsClient(TPNEnvironment.getActivity());
		leaderboardsClient.submitScore(leaderboardId, score);
		return 0;
	}

	public int showLeaderboards(LuaState L) {
		LuaCallback luaOnComplete = LuaCallback.fromLua(L, 1);
		Activity activity = TPNEnvironment.getActivity();

		PlayGames.getLeaderboardsClient(activity)
			.getAllLeaderboardsIntent()
			.addOnCompleteListener(task -> {
				/* Se não foi possível abrir o painel ou o Intent é nulo, então morre */
				if ((!task.isSuccessful()) || (task.getResult() == null)) {
					luaOnComplete.invokeWithDirectly(false, "couldn't open leaderboards dashboard: " + (task.getException() != null ? task.getException().getMessage() : "unknown error"));
					return;
				}

				/* Se abriu a tela de placares, retorna "verdadeiro" */
				Intent intent = task.getResult();
				try {
					activity.startActivityForResult(intent, 7777);
					luaOnComplete.invokeWithDirectly(true, "displayed leaderboards dashboard");
				}catch (Exception exception) {
					luaOnComplete.invokeWithDirectly(false, "couldn't open leaderboards dashboard: " + exception.getMessage());
				}
			});

		return 0;
	}

	public int showAchievements(LuaState L) {
		LuaCallback luaOnComplete = LuaCallback.fromLua(L, 1);
		Activity activity = TPNEnvironment.getActivity();

		PlayGames.getAchievementsClient(activity)
			.getAchievementsIntent()
			.addOnCompleteListener(task -> {
				/* Se não foi possível abrir o painel ou o Intent é nulo, então morre */
				if ((!task.isSuccessful()) || (task.getResult() == null)) {
					luaOnComplete.invokeWithDirectly(false, "couldn't open achievements dashboard: " + (task.getException() != null ? task.getException().getMessage() : "unknown error"));
					return;
				}

				/* Se abriu a tela de conquistas, retorna "verdadeiro" */
				Intent intent = task.getResult();
				try {
					activity.startActivityForResult(intent, 7778);
					luaOnComplete.invokeWithDirectly(true, "displayed achievements dashboard");
				}catch (Exception exception) {
					luaOnComplete.invokeWithDirectly(false, "couldn't open achievements dashboard: " + exception.getMessage());
				}
			});

		return 0;
	}

	private Integer getResolutionPolicy(String conflictPolicy) {
		/* Aqui deixei convertendo manualmente para ficar mais simples no Lua */
		if ("MOST_RECENTLY_MODIFIED".equals(conflictPolicy)) return SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED;
		if ("HIGHEST_PROGRESS".equals(conflictPolicy)) return SnapshotsClient.RESOLUTION_POLICY_HIGHEST_PROGRESS;
		if ("LONGEST_PLAYTIME".equals(conflictPolicy)) return SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME;
		return null;
	}

	public int loadGame(LuaState L) {
		String snapshotName = L.toString(1);					/* Nome do savegame (identificador único dele) */
		String conflictPolicy = L.toString(2);					/* Se tiver mais de uma versão do mesmo, qual retornar */
		LuaCallback luaOnComplete = LuaCallback.fromLua(L, 3);	/* Função que será invocada ao completar */

		/* Obtenho a constante correspondente para eu disponibilizar para o Android */
		Integer resolutionPolicy = getResolutionPolicy(conflictPolicy);
		if (resolutionPolicy == null) {
			luaOnComplete.invokeWithDirectly(false, "invalid conflictPolicy rule: " + conflictPolicy, null);
			return 0;
		}

		/* Se o nome for inválido (nulo ou vazio), encerra, pois é um save inválido */
		if ((snapshotName == null) || snapshotName.isEmpty()) {
			luaOnComplete.invokeWithDirectly(false, "Invalid snapshotName", null);
			return 0;
		}

		/* Obtém o cliente que gerencia os savegames (snapshots) */
		SnapshotsClient snapshotClient = PlayGames.getSnapshotsClient(TPNEnvironment.getActivity());

		/* Abre o snapshot */
		openSnapshotForLoad(snapshotClient, snapshotName, resolutionPolicy, 0, luaOnComplete);
		return 0;
	}

	private void openSnapshotForLoad(
		SnapshotsClient snapshotClient,
		String snapshotName,
		int resolutionPolicy,
		int retryCount,
		LuaCallback luaOnComplete
	) {
		try {
			snapshotClient.open(snapshotName, false, resolutionPolicy)
				.addOnCompleteListener(task -> {
					try {
						/* Se falhou ou não tem resultado, tem coisa errada */
						if (!task.isSuccessful()) {
							String errorMessage = (task.getException() != null) ? task.getException().getMessage() : "unknown error";
							/* Erros temporários do serviço de saves são tentados de novo, com espera dobrando a cada tentativa */
							if (isTransientSavedGamesError(errorMessage) && retryCount < LOAD_GAME_MAX_RETRIES) {
								long retryDelay = LOAD_GAME_RETRY_BASE_DELAY_MS << retryCount;
								new Handler(Looper.getMainLooper()).postDelayed(
									() -> openSnapshotForLoad(snapshotClient, snapshotName, resolutionPolicy, retryCount + 1, luaOnComplete),
									retryDelay
								);
								return;
							}
							luaOnComplete.invokeWithDirectly(false, "Failed to open snapshot: " + errorMessage, null);
							return;
						}

						try {
							/* Pega o objeto do savegame (contém o estado do jogo) */
							Snapshot snapshot = task.getResult().getData();

							/* Lê o conteúdo do snapshot */
							byte[] contents = snapshot.getSnapshotContents().readFully();

							/* Fecha o snapshot sem alterá-lo, liberando o save para as próximas aberturas */
							snapshotClient.discardAndClose(snapshot);

							/* Retorna o resultado da execução */
							luaOnComplete.invokeWithDirectly(true, "Game loaded successfully", contents);
						}catch (Exception exception) {
							luaOnComplete.invokeWithDirectly(false, "Error reading snapshot: " + exception.getMessage(), null);
						}
					}catch (Exception exception) {
						luaOnComplete.invokeWithDirectly(false, "Error in loadGame callback: " + exception.getMessage(), null);
					}
				});
		}catch (Exception exception) {
			luaOnComplete.invokeWithDirectly(false, "Error in loadGame/snapshotClient.open: " + exception.getMessage(), null);
		}
	}

	private boolean isTransientSavedGamesError(String errorMessage) {
		if (errorMessage == null) return false;

		String lowerCaseMessage = errorMessage.toLowerCase();
		return lowerCaseMessage.contains("cannot use snapshots") && lowerCaseMessage.contains("saved game");
	}

	public int saveGame(LuaState L) {
		String snapshotName = L.toString(1);					/* Nome do savegame (identificador único dele) */
		byte[] contents = L.checkBytes(2);						/* Conteúdo em binário */
		String description = L.toString(3);						/* Descrição do save (geralmente algo como nome da fase que jogou) */
		long playedTimeMillis = (long) L.toNumber(4);			/* Tempo jogado, em milissegundos */
		String conflictPolicy = L.toString(5);					/* Se tiver mais de uma versão do mesmo, qual retornar */
		byte[] coverImageBytes = L.isNil(6) ? null : L.checkBytes(6); /* Imagem da capa em bytes */
		int progressValue = L.isNil(7) ? -1 : L.toInteger(7);	/* Progresso numérico opcional (-1 = não informado) */
		LuaCallback luaOnComplete = LuaCallback.fromLua(L, 8);	/* Função que será invocada ao completar */

		/* Obtenho a constante correspondente para eu disponibilizar para o Android */
		Integer resolutionPolicy = getResolutionPolicy(conflictPolicy);
		if (resolutionPolicy == null) {
			luaOnComplete.invokeWithDirectly(false, "invalid conflictPolicy rule: " + conflictPolicy);
			return 0;
		}

		/* Se o nome for inválido (nulo ou vazio), encerra, pois é um save inválido */
		if ((snapshotName == null) || snapshotName.isEmpty()) {
			luaOnComplete.invokeWithDirectly(false, "Invalid snapshotName");
			return 0;
		}

		/* Obtém o cliente que gerencia os savegames (snapshots) */
		SnapshotsClient snapshotClient = PlayGames.getSnapshotsClient(TPNEnvironment.getActivity());

		/* Abre o snapshot */
		try {
			snapshotClient.open(snapshotName, true, resolutionPolicy)
				.addOnCompleteListener(task -> {
					try {
						/* Se falhou ou não tem resultado, tem coisa errada */
						if (!task.isSuccessful()) {
							String errorMessage = (task.getException() != null) ? task.getException().getMessage() : "unknown error";

							/* Retorna o resultado da execução */
							luaOnComplete.invokeWithDirectly(false, "Failed to open snapshot: " + errorMessage);
							return;
						}

						String warnings = "";

						/* Se o snapshot foi aberto, continuamos... */
						try {
							/* Pega o objeto com os dados dele */
							Snapshot snapshot = task.getResult().getData();

							/* Obtém a escrita do arquivo */
							snapshot.getSnapshotContents().writeBytes(contents);

							/* Modifica as propriedades dele e fecha ele no cache */
							SnapshotMetadataChange.Builder builder =
								new SnapshotMetadataChange.Builder()
									.setDescription(description);

							builder = builder.setPlayedTimeMillis(playedTimeMillis);

							if (progressValue >= 0) {
								builder = builder.setProgressValue(progressValue);
							}
							
							if (coverImageBytes != null && coverImageBytes.length > 0) {
								try {
									Bitmap coverImage = BitmapFactory.decodeByteArray(coverImageBytes, 0, coverImageBytes.length);
									if (coverImage != null) {
										builder = builder.setCoverImage(coverImage);
									}
								}catch (Exception exception) {
									warnings += "\n- Warning: Failed to decode coverImage: " + exception.getMessage();
								}
							}

							SnapshotMetadataChange metadata = builder.build();
							String finalWarnings = warnings;

							snapshotClient.commitAndClose(snapshot, metadata)
								.addOnCompleteListener(metadataTask -> {
									try {
										/* Retorna o resultado da execução (foi possível salvar agora ou não) */
										boolean success = metadataTask.isSuccessful();
										String messageBody = success ? "Game saved successfully" : "Failed to save snapshot";
										luaOnComplete.invokeWithDirectly(success, messageBody + (!success ? ": " + (metadataTask.getException() != null ? metadataTask.getException().getMessage() : "unknown error") : "") + finalWarnings);
									}catch (Exception exception) {
										luaOnComplete.invokeWithDirectly(false, "Error saving snapshot commit: " + exception.getMessage() + finalWarnings);
									}
								});
						}catch (Exception exception) {
							/* O snapshot foi aberto: fecha ele sem gravar */
							if (task.getResult().getData() != null) snapshotClient.discardAndClose(task.getResult().getData());
							luaOnComplete.invokeWithDirectly(false, "Error writing snapshot: " + exception.getMessage() + warnings);
						}
					}catch (Exception exception) {
						luaOnComplete.invokeWithDirectly(false, "Error in saveGame callback: " + exception.getMessage());
					}
				});
		}catch (Exception exception) {
			luaOnComplete.invokeWithDirectly(false, "Error in saveGame/snapshotClient.open: " + exception.getMessage());
		}

		return 0;
	}

	public int deleteGame(LuaState L) {
		String snapshotName = L.toString(1);					/* Nome do savegame (identificador único dele) */
		String conflictPolicy = L.toString(2);					/* Se tiver mais de uma versão do mesmo, qual retornar */
		LuaCallback luaOnComplete = LuaCallback.fromLua(L, 3);	/* Função que será invocada ao completar */

		/* Obtenho a constante correspondente para eu disponibilizar para o Android */
		Integer resolutionPolicy = getResolutionPolicy(conflictPolicy);
		if (resolutionPolicy == null) {
			luaOnComplete.invokeWithDirectly(false, "invalid conflictPolicy rule: " + conflictPolicy);
			return 0;
		}

		/* Se o nome for inválido (nulo ou vazio), encerra, pois é um save inválido */
		if ((snapshotName == null) || snapshotName.isEmpty()) {
			luaOnComplete.invokeWithDirectly(false, "Invalid snapshotName");
			return 0;
		}

		/* Obtém o cliente que gerencia os savegames (snapshots) */
		SnapshotsClient snapshotClient = PlayGames.getSnapshotsClient(TPNEnvironment.getActivity());

		/* Abre o snapshot */
		try {
			snapshotClient.open(snapshotName, false, resolutionPolicy)
				.addOnCompleteListener(task -> {
					try {
						/* Se falhou ou não tem resultado, tem coisa errada */
						if (!task.isSuccessful()) {
							String errorMessage = (task.getException() != null) ? task.getException().getMessage() : "unknown error";

							/* Retorna o resultado da execução */
							luaOnComplete.invokeWithDirectly(false, "Failed to open snapshot for deletion: " + errorMessage);
							return;
						}

						/* Se o snapshot foi aberto, continuamos... */
						try {
							/* Pega o objeto com os dados dele, fecha ele sem alterá-lo e o deleta */
							SnapshotMetadata metadata = task.getResult().getData().getMetadata();
							snapshotClient.discardAndClose(task.getResult().getData());

							snapshotClient.delete(metadata)
								.addOnCompleteListener(deleteTask -> {
									try {
										boolean success = deleteTask.isSuccessful();
										/* Retorna o resultado da execução (foi possível deletar agora ou não) */
										luaOnComplete.invokeWithDirectly(success, success ? "Game deleted successfully" : ("Failed to delete snapshot: " + (deleteTask.getException() != null ? deleteTask.getException().getMessage() : "unknown error")));
									}catch (Exception exception) {
										luaOnComplete.invokeWithDirectly(false, "Error checking delete result: " + exception.getMessage());
									}
								});
						}catch (Exception exception) {
							luaOnComplete.invokeWithDirectly(false, "Error deleting snapshot: " + exception.getMessage());
						}
					}catch (Exception exception) {
						luaOnComplete.invokeWithDirectly(false, "Error in deleteGame callback: " + exception.getMessage());
					}
				});
		}catch (Exception exception) {
			luaOnComplete.invokeWithDirectly(false, "Error in deleteGame/snapshotClient.open: " + exception.getMessage());
		}

		return 0;
	}

	// ----------------- TPNActivityListener
	@Override public void onCreate() {}
	@Override public void onStart() {}
	@Override public void onPause() {}
	@Override public void onStop() {}
	@Override public void onDestroy() {}
	@Override public void onResume() {}
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
