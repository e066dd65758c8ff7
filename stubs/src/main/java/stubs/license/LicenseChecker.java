/*
 * Stand-in for the vendor's licence server (the setting customs.licensechecker.url), on loopback.
 * It holds no licence, so it refuses every report.
 */
package stubs.license;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseChecker extends HttpServlet {

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
