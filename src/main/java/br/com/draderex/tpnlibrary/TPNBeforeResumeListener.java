package br.com.draderex.tpnlibrary;

/* A plug-in that must act before the game's activity resumes */
public interface TPNBeforeResumeListener {
	void onBeforeResume();
}
