/*
 * Follows checkLogin's answers through its states. It refuses while sign-in is not allowed, signs
 * in when it is allowed, and then reports already signed in even when not allowed.
 * standIn.declineSignIn() makes the sign-in itself fail.
 */
package plugin.tpngoogleplaygames;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignInTest extends PluginTest {
	@Test
	public void checkLoginSignsInOnlyWhenAllowed() {
		host.run("gpg.initialize()");
		assertEquals("false | user not authenticated", answer("gpg.checkLogin(false, answer('login'))", "login"));
		assertEquals("true | user has logged in", answer("gpg.checkLogin(true, answer('login'))", "login"));
		assertEquals("true | user already logged in", answer("gpg.checkLogin(false, answer('login'))", "login"));
	}

	@Test
	public void checkLoginAnswersAPlayerWhoDeclines() {
		host.run("gpg.initialize() standIn.declineSignIn()");
		assertEquals("false | user failed to login", answer("gpg.checkLogin(true, answer('login'))", "login"));
	}
}
