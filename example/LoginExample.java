// Logs in through LoginTicketManager the way a web page does and prints the ticket.
// Run: java -cp "target/classes:$(cat target/classpath.txt)" example/LoginExample.java URL loginName password infoCode [imsiNum phoneNum]
import org.apache.commons.httpclient.Cookie;
import org.springframework.mock.web.MockHttpServletRequest;

import com.fenvavia.sso.services.beans.LoginTicket;
import com.fenvavia.sso.services.beans.LoginTicketManager;

public class LoginExample {
	public static void main(String[] args) {
		// Stands for the request that a servlet container hands to the page.
		MockHttpServletRequest request = new MockHttpServletRequest();
		LoginTicketManager manager = new LoginTicketManager();
		// Six or more arguments also post the IMSI and phone number; with exactly five, args[4] is
		// ignored and only name, password and info code are sent.
		LoginTicket ticket = args.length > 5
				? manager.getLoginTicket(request, args[1], args[2], args[4], args[5], args[3], args[0])
				: manager.getLoginTicket(request, args[1], args[2], args[3], args[0]);
		if (ticket == null) {
			System.out.println("login refused");
			return;
		}
		System.out.println("user:   " + ticket.getUserUniqueID() + " " + ticket.getUserName());
		System.out.println("depart: " + ticket.getDepartCode() + " " + ticket.getDepartName());
		System.out.println("valid:  " + ticket.getBeginDate() + " to " + ticket.getEndDate());
		System.out.println("roles:  " + ticket.getRoles());
		// Reached only after a response with the expected prolog, so getLoginInfo has already
		// stored the cookie array in this session.
		Cookie[] cookies = (Cookie[]) request.getSession().getAttribute("cookies");
		for (int i = 0; i < cookies.length; i++)
			System.out.println("cookie: " + cookies[i].getName() + "=" + cookies[i].getValue());
	}
}
