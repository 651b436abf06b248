-- The player declines to sign in: what the plug-in answers then.
local gpg = require "plugin.tpngoogleplaygames"

function onRuntimeEvent(name, ...)
	print("runtime event:", name, ...)
end

standIn.declineSignIn()
gpg.initialize()

gpg.checkLogin(false, function(...) print("checkLogin(false):", ...) end)
gpg.checkLogin(true, function(...) print("checkLogin(true):", ...) end)
gpg.showLeaderboards(function(...) print("showLeaderboards:", ...) end)
gpg.showAchievements(function(...) print("showAchievements:", ...) end)
gpg.loadGame("slot1", "MOST_RECENTLY_MODIFIED", function(...) print("loadGame(slot1):", ...) end)
gpg.saveGame("", "data", "", 0, "MOST_RECENTLY_MODIFIED", nil, nil, function(...) print("saveGame(''):", ...) end)
