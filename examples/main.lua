-- The game's side: loads the Play Games plug-in and calls each of its functions.
-- Each answer comes back later, on the main thread, so each step starts from the answer before.
local gpg = require "plugin.tpngoogleplaygames"

function onRuntimeEvent(name, ...)
	print("runtime event:", name, ...)
end

local function readFile(path)
	local file = assert(io.open(path, "rb"))
	local contents = file:read("*a")
	file:close()
	return contents
end

-- Runs the steps in turn: each gets next, to call when its answer has come
local function inTurn(steps)
	local function step(i)
		if steps[i] then steps[i](function() step(i + 1) end) end
	end
	step(1)
end

local function printing(label, next)
	return function(...)
		print(label, ...)
		next()
	end
end

print("hasGameNetworkGoogleMetadata:", gpg.hasGameNetworkGoogleMetadata())
gpg.initialize()

inTurn {
	function(next) gpg.checkLogin(false, printing("checkLogin(false):", next)) end,
	function(next) gpg.checkLogin(true, printing("checkLogin(true):", next)) end,
	function(next) gpg.checkLogin(false, printing("checkLogin(false):", next)) end,
	function(next)
		gpg.unlockAchievement("first_quest")
		gpg.incrementAchievement("miner", 3)
		gpg.incrementAchievement("miner", 2)
		gpg.setAchievementStepsAmount("builder", 10)
		gpg.updateLeaderboard("high_score", 1200)
		gpg.showLeaderboards(printing("showLeaderboards:", next))
	end,
	function(next) gpg.showAchievements(printing("showAchievements:", next)) end,
	function(next)
		gpg.saveGame("slot1", "level=3;gold=120", "Level 3", 600000, "MOST_RECENTLY_MODIFIED", readFile("examples/cover.png"), 30, printing("saveGame(slot1):", next))
	end,
	function(next) gpg.saveGame("slot2", "level=1", "Level 1", 60000, "HIGHEST_PROGRESS", nil, nil, printing("saveGame(slot2):", next)) end,
	function(next) gpg.loadGame("slot1", "MOST_RECENTLY_MODIFIED", printing("loadGame(slot1):", next)) end,
	function(next)
		standIn.failNextOpens(1)
		print("(the next open fails once: loadGame tries again after 1.5 s)")
		gpg.loadGame("slot2", "LONGEST_PLAYTIME", printing("loadGame(slot2):", next))
	end,
	function(next) gpg.deleteGame("slot2", "HIGHEST_PROGRESS", printing("deleteGame(slot2):", next)) end,
	function(next) gpg.loadGame("slot2", "HIGHEST_PROGRESS", printing("loadGame(slot2):", next)) end,
	function(next) gpg.loadGame("slot1", "NEWEST", printing("loadGame(slot1, NEWEST):", next)) end,
}
