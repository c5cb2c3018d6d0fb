package ch.bribedex.sphmtb;

import ch.bribedex.sphmtb.service.data.AccountSyncTest;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the server replacement before the first test of a run, so that whichever test first
 * loads EndPoints reads the local addresses and no test reaches the maker's server.
 */
public class LocalServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		AccountSyncTest.startServer();
	}
}
