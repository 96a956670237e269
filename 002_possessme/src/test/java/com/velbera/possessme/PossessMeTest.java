/*
 * Drives the PossessMe plug-in end to end through console lines: start can write a config.yml into
 * a temporary plugins folder, then builds a Server, loads the compiled classes and joins three
 * players. run feeds lines and returns what they printed. Besides the possession, chat, command,
 * item and lifecycle checks, the tests cover several more cases. Enabling adds missing keys to an
 * existing config, ops and self-possession are refused, a flag lets ops be possessed, and
 * possess-inventory false keeps items, chests, drops and pickups unshared. A test switches config
 * by calling stop and then start, and JUnit calls stop again on the last server.
 */
package com.velbera.possessme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, loaded and driven on the stand-in server as its console does. */
class PossessMeTest {
	/**
	 * JUnit gives each test a fresh folder, but within one test it survives a stop and restart, so
	 * a config.yml the plug-in wrote is read again unless start overwrites it.
	 */
	@TempDir
	Path plugins;
	Server server;

	/** Loads the plug-in, with config.yml holding config where it is given; Alice may possess. */
	void start(String config) throws Exception {
		if (config != null) {
			Files.createDirectories(plugins.resolve("PossessMe"));
			Files.writeString(plugins.resolve("PossessMe/config.yml"), config);
		}
		server = new Server(plugins.toFile());
		// This is a relative path, so the build must have compiled the classes and copied
		// plugin.yml and config.yml into target/classes before the tests run.
		server.load(new File("target/classes"));
		run("join Alice possessme.commands", "join Bob", "join Carol");
	}

	@AfterEach
	void stop() {
		// Disabling the plug-in has to undo its possessions; tests that restart call this
		// themselves, and JUnit then calls it again on the newer server.
		server.line("stop");
	}

	/** Runs the console lines; returns what they printed. */
	String run(String... lines) {
		StringBuilder printed = new StringBuilder();
		for (String line : lines) {
			printed.append(server.line(line));
		}
		return printed.toString();
	}

	void assertShows(String name, String... parts) {
		String shown = server.line(name + " show");
		for (String part : parts) {
			assertTrue(shown.contains(part), shown);
		}
	}

	void assertAllSeen() {
		for (Player player : server.getOnlinePlayers()) {
			assertTrue(player.toString().endsWith("cannot see []"), player.toString());
		}
	}

	@Test
	void enableWritesTheDefaultsOrAddsTheMissingKeys() throws Exception {
		start(null);
		assertEquals(Files.readString(Path.of("target/classes/config.yml")),
				Files.readString(plugins.resolve("PossessMe/config.yml")));
		stop();
		start("possess-op-without-cantbepossessed-permission: true\npossess-chat: false\n");
		// The file keeps the two given keys first, with their values, and the three missing keys
		// follow, each set to true.
		assertEquals("possess-op-without-cantbepossessed-permission: true\npossess-chat: false\n"
				+ "show-possession-notice: true\npossess-commands: true\npossess-inventory: true\n",
				Files.readString(plugins.resolve("PossessMe/config.yml")));
		// The word op is taken out of the granted list and makes Olga an op instead.
		run("join Olga op", "Alice /possess Olga");
		// With possess-chat false, Olga's chat reaches Bob plainly.
		assertTrue(run("Olga say help").contains("[Bob] <Olga> help"));
	}

	@Test
	void possessHidesTheControllerInTheSlavesPlace() throws Exception {
		start(null);
		run("Alice move 10 64 10", "Alice pickup STONE", "Bob pickup DIRT 2", "Bob stats 15 12 0.5");
		assertEquals("[Bob] You are being possessed by Alice\n[Alice] You have possessed Bob\n",
				run("Alice /possessme Bob"));
		assertShows("Alice", "at 0.0 64.0 0.0, health 15.0, food 12, exp 0.5, inventory [0:DIRT x2]",
				"cannot see [Alice, Bob]");
		assertShows("Bob", "cannot see [Alice]");
		assertShows("Carol", "cannot see [Alice]");
		stop();
		start("possess-inventory: false\n");
		run("Alice pickup STONE", "Bob pickup DIRT", "Alice /possess Bob");
		// Without possess-inventory, Alice keeps her own stone rather than taking Bob's dirt.
		assertShows("Alice", "inventory [0:STONE x1]");
	}

	@Test
	void possessRefusesWithoutChangingAnything() throws Exception {
		start(null);
		run("join Dave possessme.cantbepossessed", "join Olga op");
		assertEquals("[Alice] /possess PlayerName\n", run("Alice /possess"));
		assertEquals("[Alice] That Player is not online!\n", run("Alice /possess Zed"));
		// An op without cantbepossessed is refused in the same way as Dave, who holds it.
		assertEquals("[Alice] That Player can not be possessed!\n[Alice] That Player can not be possessed!\n",
				run("Alice /possess Dave", "Alice /possess Olga"));
		assertEquals("[Alice] You can not possess yourself!\n", run("Alice /possess Alice"));
		// Bob lacks possessme.commands and possess is a declared command, so nothing is printed,
		// not even Unknown command.
		assertEquals("", run("Bob /possess Carol"));
		assertAllSeen();
		stop();
		start("possess-op-without-cantbepossessed-permission: true\n");
		run("join Olga op");
		assertTrue(run("Alice /possess Olga").contains("[Alice] You have possessed Olga"));
	}

	@Test
	void slaveFollowsTheControllersStatsWithinTenTicks() throws Exception {
		start(null);
		run("Alice /possess Bob", "tick 3", "Alice stats 7 5 0.25", "tick 10");
		assertShows("Bob", "health 7.0, food 5, exp 0.25");
		stop();
		start("possess-inventory: false\n");
		run("Alice /possess Bob", "Alice pickup GOLD", "tick 10");
		// Without possess-inventory, ten ticks pass and Alice's gold never reaches Bob.
		assertShows("Bob", "inventory []");
	}

	@Test
	void slaveIsMovedToTheController() throws Exception {
		start(null);
		run("Alice /possess Bob", "Alice move 5 64 5", "Bob move 9 70 9");
		assertShows("Bob", "at 5.0 64.0 5.0");
	}

	@Test
	void controllersCommandsRunAsTheSlave() throws Exception {
		start(null);
		run("Alice /possess Bob");
		// spawn is not a plug-in command, so the Server sends Unknown command to the event's
		// player; seeing it as Bob shows the plug-in swapped that player.
		assertEquals("[Bob] Unknown command\n", run("Alice /spawn"));
		stop();
		start("possess-commands: false\n");
		run("Alice /possess Bob");
		assertEquals("[Alice] Unknown command\n", run("Alice /spawn"));
	}

	@Test
	void controllerChatsAsTheSlaveAndTheSlaveOnlyWhispers() throws Exception {
		start(null);
		run("Alice /possess Bob");
		assertEquals("[Alice] <Bob> hi\n[Bob] <Bob> hi\n[Carol] <Bob> hi\n", run("Alice say hi"));
		assertEquals("[Alice] <Bob> [WHISPER] help\n[Bob] <Bob> [WHISPER] help\n", run("Bob say help"));
		stop();
		start("possess-chat: false\n");
		run("Alice /possess Bob");
		assertTrue(run("Bob say help").contains("[Carol] <Bob> help"));
	}

	@Test
	void slaveSharesTheControllersChestAndGetsItsItemsOnClose() throws Exception {
		start(null);
		run("Bob pickup DIRT", "Alice /possess Bob", "Bob die", "Alice open");
		assertShows("Bob", "inventory [0:DIRT x1]", "open CHEST");
		run("Alice close");
		assertShows("Bob", "inventory [], held 0, sneaking false, dead true, open none");
		stop();
		start("possess-inventory: false\n");
		run("Alice /possess Bob", "Alice open");
		// Without possess-inventory, the chest Alice opens is not shared with Bob.
		assertShows("Bob", "open none");
	}

	@Test
	void controllersItemsReachTheSlaveWhoCanNotDropOrPickUp() throws Exception {
		start(null);
		run("Bob pickup DIRT", "Alice /possess Bob", "Alice pickup GOLD 3");
		assertShows("Bob", "inventory [0:DIRT x1, 1:GOLD x3]");
		// Each line prints only the cancellation notice from the Server's fire, so both item
		// changes were rolled back.
		assertEquals("PlayerDropItemEvent cancelled\nPlayerPickupItemEvent cancelled\n",
				run("Bob drop 0", "Bob pickup FISH"));
		run("Alice drop 0");
		// Alice's slot 0 holds Bob's dirt, so dropping it empties Bob's slot 0 and leaves the gold
		// in slot 1.
		assertShows("Bob", "inventory [1:GOLD x3]");
		stop();
		start("possess-inventory: false\n");
		run("Bob pickup DIRT", "Alice /possess Bob", "Bob drop 0", "Bob pickup FISH");
		// Here the drop and the pickup go through: the dirt leaves slot 0, and the fish fills that
		// first empty slot.
		assertShows("Bob", "inventory [0:FISH x1]");
	}

	@Test
	void slaveCanNotUseBlocksOrBeKnockedBack() throws Exception {
		start(null);
		run("Alice /possess Bob");
		assertEquals("PlayerInteractEvent cancelled\nPlayerVelocityEvent cancelled\n", run("Bob interact", "Bob push"));
	}

	@Test
	void slaveSneaksWithTheController() throws Exception {
		start(null);
		run("Alice /possess Bob", "Alice sneak");
		assertShows("Bob", "sneaking true");
		run("Alice unsneak");
		assertShows("Bob", "sneaking false");
	}

	@Test
	void slavesDeathEmptiesTheControllerUntilTheSlaveRespawns() throws Exception {
		start(null);
		run("Alice pickup GOLD", "Bob stats 20 20 0.5", "Alice /possess Bob");
		// Left alone, 0.5 exp would drop Math.round(0.5 * 7) = 4, so the printed 0 shows the
		// plug-in set the dropped exp to zero.
		assertEquals("Bob died and dropped 0 exp\n", run("Bob die"));
		assertShows("Alice", "inventory []");
		assertEquals("Alice can not pick up items\n", run("Alice pickup STONE"));
		// After Bob respawns at spawn and ten ticks pass, Alice is moved back there and can pick
		// up again.
		run("Alice move 5 64 5", "Bob respawn", "tick 10", "Alice pickup STONE");
		assertShows("Alice", "at 0.0 64.0 0.0", "inventory [0:STONE x1]");
		run("Bob die", "Alice /unpossess", "Alice pickup DIRT");
		assertShows("Alice", "inventory [0:GOLD x1, 1:DIRT x1]");
		stop();
		start("possess-inventory: false\n");
		run("Alice pickup GOLD", "Alice /possess Bob", "Bob die");
		// Without possess-inventory, Bob's death leaves Alice's gold alone.
		assertShows("Alice", "inventory [0:GOLD x1]");
	}

	@Test
	void unpossessGivesTheControllerBackItsPlaceAndItems() throws Exception {
		start(null);
		run("Alice move 10 64 10", "Alice pickup STONE", "Bob pickup DIRT", "Alice /possess Bob");
		assertEquals("[Alice] You have unpossessed Bob\n[Bob] You have been unpossessed\n", run("Alice /unpossessme"));
		assertShows("Alice", "at 10.0 64.0 10.0", "inventory [0:STONE x1]");
		assertAllSeen();
		run("Alice stats 5 5 0.1", "tick 20");
		// Twenty ticks later Bob still has the default stats and his dirt, so nothing is copied
		// from Alice any more.
		assertShows("Bob", "health 20.0, food 20, exp 0.0, inventory [0:DIRT x1]");
		run("Alice /possess Bob", "Alice /possess Carol", "Alice /unpossess");
		assertShows("Alice", "at 10.0 64.0 10.0", "inventory [0:STONE x1]");
		assertAllSeen();
		assertEquals("", run("Alice move 3 64 3", "Alice /unpossess"));
		assertShows("Alice", "at 3.0 64.0 3.0", "inventory [0:STONE x1]");
	}

	@Test
	void quittingEndsThePossession() throws Exception {
		start(null);
		run("Alice /possess Bob");
		assertTrue(run("Alice quit").contains("[Bob] You have been unpossessed"));
		run("Bob move 5 64 5");
		assertShows("Bob", "at 5.0 64.0 5.0");
		run("join Alice possessme.commands", "Alice /possess Bob");
		assertTrue(run("Bob quit").contains("[Alice] You have unpossessed Bob"));
		assertAllSeen();
	}

	@Test
	void reloadUndoesPossessionsAndReadsTheEditedConfig() throws Exception {
		start(null);
		run("Alice /possess Bob");
		Files.writeString(plugins.resolve("PossessMe/config.yml"), "show-possession-notice: false\n");
		assertEquals("[Alice] You have unpossessed Bob\n[Bob] You have been unpossessed\n[Alice] [PossessMe] Reloaded!\n",
				run("Alice /possessmereload"));
		assertEquals("[Alice] You have possessed Bob\n", run("Alice /possess Bob"));
	}

	@Test
	void stopUndoesEveryPossession() throws Exception {
		start(null);
		run("join Carol possessme.commands", "join Dave", "Alice pickup STONE", "Carol pickup WOOD",
				"Alice /possess Bob", "Carol /possess Dave");
		String printed = run("stop");
		assertTrue(printed.contains("[Bob] You have been unpossessed") && printed.contains("[Dave] You have been unpossessed"));
		assertShows("Alice", "inventory [0:STONE x1]");
		assertShows("Carol", "inventory [0:WOOD x1]");
		assertAllSeen();
		run("Alice stats 1 1 0.1", "tick 20");
		assertShows("Bob", "health 20.0");
	}
}
