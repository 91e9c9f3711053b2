/*
 * Logs a user in against a remote single sign-on endpoint by posting form fields over HTTP, keeps
 * the returned cookies in the caller's servlet session, and turns the XML reply into a LoginTicket
 * with its roles. Each getLoginTicket overload calls the matching getLoginInfo and accepts only a
 * reply that opens with a GB2312 XML prolog. It then hands that reply to parseTicket, which fills
 * the manager's single LoginTicket and role table. Both objects live as long as the manager, so
 * repeated logins on one instance return the same ticket object and add to the same roles.
 */
package com.fenvavia.sso.services.beans;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LoginTicketManager {

	/**
	 * One ticket instance is filled in place and returned by every successful getLoginTicket call
	 * on this manager.
	 */
	private LoginTicket loginTicket = null;
	/**
	 * Maps role code to role name. It is never cleared, so entries from earlier parses on this
	 * manager stay.
	 */
	private Hashtable roles = null;

	public LoginTicketManager() {
		loginTicket = new LoginTicket();
		roles = new Hashtable();
	}


	/**
	 * Returns the raw response body, or an empty string when the request throws, which
	 * getLoginTicket then treats as a failed login.
	 */
	public String getLoginInfo(HttpServletRequest request, String loginName,
			String loginPwd, String infoCode, String HttpclientPath) {
		String responseBody = "";
		// A new client is made per call, so the cookies read below come only from this one
		// exchange.
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new UTF8PostMethod(HttpclientPath);
		NameValuePair[] data = {
				new NameValuePair("loginName", loginName),
				new NameValuePair("password", loginPwd),
				new NameValuePair("infocode", infoCode) };
		postMethod.setRequestBody(data);
		try {
			httpClient.executeMethod(postMethod);

			Cookie[] cookies = httpClient.getState().getCookies();
			responseBody = postMethod.getResponseBodyAsString();
			// Overwrites any cookies saved under this name in the session by an earlier login.
			request.getSession().setAttribute("cookies", cookies);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure alike, so the connection is released either way.
			postMethod.releaseConnection();
		}
		return responseBody;
	}

	/**
	 * Same flow as the three-field form, but it also sends the IMSI and phone numbers.
	 */
	public String getLoginInfo(HttpServletRequest request, String loginName,
			String loginPwd, String imsiNum, String phoneNum, String infoCode,
			String HttpclientPath) {
		String responseBody = "";
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new UTF8PostMethod(HttpclientPath);
		NameValuePair[] data = {
				new NameValuePair("loginName", loginName),
				new NameValuePair("password", loginPwd),
				new NameValuePair("imsiNum", imsiNum),
				new NameValuePair("phoneNum", phoneNum),
				new NameValuePair("infocode", infoCode) };
		postMethod.setRequestBody(data);
		try {
			httpClient.executeMethod(postMethod);

			Cookie[] cookies = httpClient.getState().getCookies();
			responseBody = postMethod.getResponseBodyAsString();
			request.getSession().setAttribute("cookies", cookies);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return responseBody;
	}

	public LoginTicket getLoginTicket(HttpServletRequest request,
			String loginName, String loginPwd, String infoCode,
			String HttpclientPath) {
		String ticket = getLoginInfo(request, loginName, loginPwd, infoCode,
				HttpclientPath);
		// An empty body from a failed request fails this exact prefix test and yields null. So
		// does any other prolog, such as a UTF-8 one or an HTML error page.
		if (!ticket
				.startsWith("<?xml version=\"1.0\" encoding=\"GB2312\"?>")) {
			return null;
		}
		parseTicket(ticket);
		return loginTicket;
	}

	public LoginTicket getLoginTicket(HttpServletRequest request,
			String loginName, String loginPwd, String imsiNum, String phoneNum,
			String infoCode, String HttpclientPath) {
		String ticket = getLoginInfo(request, loginName, loginPwd, imsiNum,
				phoneNum, infoCode, HttpclientPath);
		if (!ticket
				.startsWith("<?xml version=\"1.0\" encoding=\"GB2312\"?>")) {
			return null;
		}
		parseTicket(ticket);
		return loginTicket;
	}

	/**
	 * Any parse or encoding error is printed and swallowed. The ticket then keeps the raw string
	 * and whatever fields were set before the failure.
	 */
	private void parseTicket(String ticket) {
		loginTicket.setLoginTicket(ticket);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {

			// Encoded in GB2312, the charset the prolog declares, so the parser reads non-ASCII names
			// back intact.
			InputStream in = new ByteArrayInputStream(ticket.getBytes("GB2312"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			// never resolve external entities from the remote response
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = builder.parse(in);

			Element ticketElement = doc.getDocumentElement();
			NodeList ticketNode = ticketElement.getChildNodes();

			// Visits each element child of the root. getElementsByTagName searches all
			// descendants, so if two children both hold a BeginTime, the later child's value wins.
			for (int i = 0; i < ticketNode.getLength(); i++) {
				Node item = ticketNode.item(i);
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element) item;

					NodeList firstTimes = child
							.getElementsByTagName("BeginTime");
					if (firstTimes.getLength() > 0) {

						loginTicket
								.setBeginDate(getElementText((Element) (firstTimes
										.item(0))));
					}

					NodeList endTimes = child.getElementsByTagName("EndTime");
					if (endTimes.getLength() > 0) {
						loginTicket
								.setEndDate(getElementText((Element) (endTimes
										.item(0))));
					}

					NodeList userIDs = child.getElementsByTagName("UserID");
					if (userIDs.getLength() > 0) {
						loginTicket
								.setUserUniqueID(getElementText((Element) (userIDs
										.item(0))));
					}

					NodeList appendInfo_userNames = child
							.getElementsByTagName("UserName");
					if (appendInfo_userNames.getLength() > 0) {
						loginTicket
								.setUserName(getElementText((Element) (appendInfo_userNames
										.item(0))));
					}

					NodeList appendInfo_departCodes = child
							.getElementsByTagName("DepartCode");
					if (appendInfo_departCodes.getLength() > 0) {
						loginTicket
								.setDepartCode(getElementText((Element) (appendInfo_departCodes
										.item(0))));
					}

					NodeList appendInfo_departNames = child
							.getElementsByTagName("DepartName");
					if (appendInfo_departNames.getLength() > 0) {
						loginTicket
								.setDepartName(getElementText((Element) (appendInfo_departNames
										.item(0))));
					}

					NodeList roleInfos = child
							.getElementsByTagName("role-info");
					// A duplicate code overwrites the earlier name.
					for (int j = 0; j < roleInfos.getLength(); j++) {
						String roleCode = null;
						String roleName = null;
						Node roleI = roleInfos.item(j);
						if (roleI.getNodeType() == Node.ELEMENT_NODE) {
							Element role = (Element) roleI;
							NodeList roleNames = role
									.getElementsByTagName("RoleName");
							if (roleNames.getLength() > 0) {
								roleName = getElementText((Element) (roleNames
										.item(0)));
							}
							NodeList roleCodes = role
									.getElementsByTagName("RoleCode");
							if (roleCodes.getLength() > 0) {
								roleCode = getElementText((Element) (roleCodes
										.item(0)));
							}
							// A role-info lacking either its code or its name is skipped.
							if (roleCode != null && roleName != null)
								roles.put(roleCode, roleName);
						}
					}
					// Roles are attached only once the table holds at least one pair.
					if (roles.size() > 0)
						loginTicket.setRoles(roles);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the direct Text children, CDATA included since it extends Text, and skips nested
	 * elements. For example, <UserName>A<b>x</b>B</UserName> gives "AB", and an empty element
	 * gives "".
	 */
	private static String getElementText(Element elem) {
		StringBuffer buff = new StringBuffer();
		NodeList list = elem.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			if (item instanceof Text) {
				Text charItem = (Text) item;
				buff.append(charItem.getData());
			}
		}
		return buff.toString();
	}


}
