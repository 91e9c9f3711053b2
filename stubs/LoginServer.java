// Stand-in for the SSO login server, which is a sign-in service and is not rebuilt here. It lets
// LoginTicketManager run: it checks the posted login against a users file and answers a GB2312 ticket.
// Run: java stubs/LoginServer.java [port] [usersFile]   (defaults 8089 and stubs/users.txt; 127.0.0.1 only)
// A users file line: loginName|password|userID|userName|departCode|departName|roleCode:roleName;...
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LoginServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String usersFile = args.length > 1 ? args[1] : "stubs/users.txt";
		Hashtable<String, String[]> users = new Hashtable<String, String[]>();
		for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|", -1);
			if (line.trim().length() > 0)
				users.put(fields[0], fields);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, users));
		server.start();
		System.out.println("SSO login server stand-in on http://127.0.0.1:" + port + "/login");
	}

	private static void answer(HttpExchange exchange, Hashtable<String, String[]> users) throws java.io.IOException {
		Hashtable<String, String> form = new Hashtable<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
		for (String pair : body.split("&")) {
			String[] nv = pair.split("=", 2);
			if (nv.length == 2)
				form.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
		}
		System.out.println("login " + form.get("loginName") + " infocode " + form.get("infocode")
				+ (form.containsKey("imsiNum") ? " imsi " + form.get("imsiNum") + " phone " + form.get("phoneNum") : ""));
		String[] user = users.get(form.getOrDefault("loginName", ""));
		String type = "text/plain; charset=GB2312";
		int status = 401;
		StringBuffer out = new StringBuffer();
		if (user == null || !user[1].equals(form.get("password"))) {
			out.append("login refused: wrong name or password");
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long now = System.currentTimeMillis();
			out.append("<?xml version=\"1.0\" encoding=\"GB2312\"?><ticket><time><BeginTime>")
					.append(format.format(new Date(now))).append("</BeginTime><EndTime>")
					.append(format.format(new Date(now + 8 * 3600 * 1000L))).append("</EndTime></time><user><UserID>")
					.append(user[2]).append("</UserID><UserName>").append(user[3]).append("</UserName><DepartCode>")
					.append(user[4]).append("</DepartCode><DepartName>").append(user[5]).append("</DepartName></user><roles>");
			for (String role : user[6].split(";")) {
				String[] codeName = role.split(":", 2);
				out.append("<role-info><RoleCode>").append(codeName[0]).append("</RoleCode><RoleName>")
						.append(codeName[1]).append("</RoleName></role-info>");
			}
			out.append("</roles></ticket>");
			type = "text/xml; charset=GB2312";
			status = 200;
			exchange.getResponseHeaders().add("Set-Cookie", "SSOSESSION=" + UUID.randomUUID() + "; Path=/");
		}
		byte[] bytes = out.toString().getBytes("GB2312");
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
