/*
 * Tests LoginTicketManager against a throwaway HTTP server on a loopback port. Each test sets the
 * text the server will answer, calls getLoginTicket with that server's URL, and then checks both
 * the parsed ticket and the form fields the server recorded. The handler decodes the posted form
 * into the shared form table and puts the posted loginName into the answer template. It adds one
 * session cookie to every answer, so a test can see both what was sent and what came back.
 */
package com.fenvavia.sso.services.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.apache.commons.httpclient.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LoginTicketManagerTest {
	/**
	 * Declares GB2312 to agree with the bytes the handler writes; the Chinese test depends on the
	 * two matching.
	 */
	private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"GB2312\"?>";

	private HttpServer server;
	private String url;
	/**
	 * Response template; a %s in it is replaced with the posted loginName, so the ticket's
	 * UserName echoes whoever logged in.
	 */
	private String answer;
	/**
	 * Filled by the handler from the posted form; in refusalsGiveNull, later posts overwrite the
	 * keys of earlier ones in the same table.
	 */
	private Hashtable form = new Hashtable();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", this::answer);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		// US-ASCII is enough because the form body is URL-encoded; the percent escapes are decoded
		// as UTF-8 below, which is how 张三 in loginName arrives intact.
		String body = new String(exchange.getRequestBody().readAllBytes(), "US-ASCII");
		for (String pair : body.split("&")) {
			String[] nv = pair.split("=", 2);
			form.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
		}
		// Encoded in GB2312 to match the Content-Type and PROLOG; an answer without %s, as in
		// refusalsGiveNull, passes through format unchanged.
		byte[] out = String.format(answer, form.get("loginName")).getBytes("GB2312");
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=GB2312");
		exchange.getResponseHeaders().add("Set-Cookie", "SSOSESSION=s1; Path=/");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/**
	 * Builds a two-role ticket template; depart and roleName vary so the Chinese test can check
	 * non-ASCII text, while %s is left for the handler to fill.
	 */
	private static String ticket(String depart, String roleName) {
		return PROLOG + "<ticket><time><BeginTime>2026-12-12 08:00</BeginTime>"
				+ "<EndTime>2026-12-12 16:00</EndTime></time><user><UserID>u42</UserID>"
				+ "<UserName>%s</UserName><DepartCode>D7</DepartCode><DepartName>" + depart
				+ "</DepartName></user><roles><role-info><RoleCode>admin</RoleCode><RoleName>"
				+ roleName + "</RoleName></role-info><role-info><RoleCode>audit</RoleCode>"
				+ "<RoleName>Auditor</RoleName></role-info></roles></ticket>";
	}

	@Test
	public void loginWithNamePasswordAndInfoCode() {
		answer = ticket("Sales", "Admin");
		MockHttpServletRequest request = new MockHttpServletRequest();
		LoginTicket t = new LoginTicketManager().getLoginTicket(request, "alice", "secret", "INFO1", url);

		assertEquals("2026-12-12 08:00", t.getBeginDate());
		assertEquals("2026-12-12 16:00", t.getEndDate());
		assertEquals("u42", t.getUserUniqueID());
		assertEquals("alice", t.getUserName());
		assertEquals("D7", t.getDepartCode());
		assertEquals("Sales", t.getDepartName());
		assertEquals(2, t.getRoles().size());
		assertEquals("Admin", t.getRoles().get("admin"));
		assertEquals("Auditor", t.getRoles().get("audit"));
		// The stored ticket is the whole answer with alice filled in, prolog included.
		assertEquals(String.format(answer, "alice"), t.getLoginTicket());
		// The server's Set-Cookie comes back as Cookie objects stored in the request's session
		// under the key cookies.
		Cookie[] cookies = (Cookie[]) request.getSession().getAttribute("cookies");
		assertEquals("SSOSESSION", cookies[0].getName());
		assertEquals("s1", cookies[0].getValue());
		assertEquals("alice", form.get("loginName"));
		assertEquals("secret", form.get("password"));
		assertEquals("INFO1", form.get("infocode"));
	}

	@Test
	public void loginWithPhone() {
		answer = ticket("Sales", "Admin");
		LoginTicket t = new LoginTicketManager().getLoginTicket(new MockHttpServletRequest(),
				"bob", "pw", "460001234567890", "13800000000", "INFO2", url);

		assertEquals("bob", t.getUserName());
		assertEquals("460001234567890", form.get("imsiNum"));
		assertEquals("13800000000", form.get("phoneNum"));
		assertEquals("INFO2", form.get("infocode"));
	}

	@Test
	public void chineseNamesComeBackIntact() {
		answer = ticket("销售部", "管理员");
		LoginTicket t = new LoginTicketManager().getLoginTicket(new MockHttpServletRequest(),
				"张三", "pw", "INFO1", url);

		assertEquals("张三", form.get("loginName"));
		assertEquals("张三", t.getUserName());
		assertEquals("销售部", t.getDepartName());
		assertEquals("管理员", t.getRoles().get("admin"));
	}

	@Test
	public void refusalsGiveNull() {
		// Three ways a login can fail: a body that is not XML, XML without ticket data, and a
		// stopped server whose connection fails. Each must give null rather than throw.
		answer = "login refused";
		assertNull(new LoginTicketManager().getLoginTicket(new MockHttpServletRequest(), "alice", "bad", "INFO1", url));
		answer = "<?xml version='1.0' encoding='GB2312'?><ticket/>";
		assertNull(new LoginTicketManager().getLoginTicket(new MockHttpServletRequest(), "alice", "pw", "INFO1", url));
		server.stop(0);
		assertNull(new LoginTicketManager().getLoginTicket(new MockHttpServletRequest(), "alice", "pw", "INFO1", url));
	}
}
