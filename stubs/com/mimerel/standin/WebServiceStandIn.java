/*
 * Stand-in for the contact-book web service that the app calls. Its endpoints name no server that
 * can be had, so this small SOAP server on loopback serves the contract of ../shared/PROTOCOL.md
 * from memory; a run points the app at it with the JVM's proxy setting (http.proxyHost/Port).
 * It dispatches on the request's method element alone and answers "status|payload" texts.
 */
package com.mimerel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebServiceStandIn {
	private static final String[] GROUPS = { "家人", "朋友", "同事", "同学", "客户", "其他" };
	private static final String[] ATTRS = { "手机", "电子邮件", "住宅电话", "办公电话", "传真", "公司", "部门", "职位", "地址", "邮编",
			"生日", "QQ", "MSN", "个人主页", "昵称", "性别", "学校", "家乡", "爱好", "备注" };
	private static final String DEFAULT_GROUP = "6";
	private static final String MOBILE = "1";
	private static final String EMAIL = "2";

	private static class Account {
		String id, name, email, password;
		final Map<String, String> profile = new LinkedHashMap<String, String>();
		final Map<String, String> groups = new LinkedHashMap<String, String>();
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final Map<String, Set<String>> hidden = new LinkedHashMap<String, Set<String>>();
		final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
	}

	private static class Contact {
		String id, name, groupId, linked, syncTime;
		String state = "Normal";
		final Map<String, String> values = new LinkedHashMap<String, String>();
	}

	private static class Message {
		String id, to, type, sender, time, title, content, friendId;
		boolean read;
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<Message> messages = new ArrayList<Message>();
	private final List<String> comments = new ArrayList<String>();
	private int nextId = 100;
	private HttpServer server;

	/** Starts the service on the loopback address; port 0 takes a free one. */
	public static WebServiceStandIn start(int port) throws IOException {
		final WebServiceStandIn service = new WebServiceStandIn();
		service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		service.server.createContext("/", exchange -> service.serve(exchange));
		service.server.start();
		return service;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Element method = readMethod(exchange.getRequestBody());
			List<String> params = new ArrayList<String>();
			Map<String, String> array = new LinkedHashMap<String, String>();
			for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) {
					continue;
				}
				Element child = (Element) n;
				if (child.getLocalName().startsWith("name_")) {
					params.add(child.getTextContent());
				} else if (child.getLocalName().equals("Attr_Array")) {
					for (Node a = child.getFirstChild(); a != null; a = a.getNextSibling()) {
						if (a instanceof Element) {
							array.put(a.getLocalName(), a.getTextContent());
						}
					}
				}
			}
			String result;
			synchronized (this) {
				result = call(method.getLocalName(), params.subList(Math.min(1, params.size()), params.size()), array);
			}
			body = "<ns:" + method.getLocalName() + "Response xmlns:ns=\"" + escape(method.getNamespaceURI())
					+ "\"><return>" + escape(result) + "</return></ns:" + method.getLocalName() + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static Element readMethod(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
		Element body = (Element) envelope.getElementsByTagNameNS("*", "Body").item(0);
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IOException("no method element");
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String call(String method, List<String> p, Map<String, String> array) {
		switch (method) {
		// Account
		case "register": {
			if (findByEmail(p.get(1)) != null) {
				return "1|该电子邮件已经注册";
			}
			Account a = new Account();
			a.id = newId();
			a.name = p.get(0);
			a.email = p.get(1);
			a.password = p.get(2);
			accounts.put(a.id, a);
			post(a.id, "1", "系统", "欢迎", "欢迎使用通讯录", null);
			return "0|注册成功，请登录";
		}
		case "check_password": {
			Account a = findByEmail(p.get(0));
			return a == null || !a.password.equals(p.get(1)) ? "1|电子邮件或密码错误" : "0|" + a.id;
		}
		case "send_password": {
			Account a = findByEmail(p.get(0));
			if (a == null) {
				return "1|该电子邮件尚未注册";
			}
			System.out.println("[stand-in mail] to " + a.email + ": your password is " + a.password);
			return "0|密码已发送到您的电子邮箱";
		}
		case "list_my_profile": {
			Account a = account(p.get(0));
			List<String> records = new ArrayList<String>();
			records.add(fields("0", "姓名", a.name));
			records.add(fields("0", "Email", a.email));
			records.add(fields("0", "密码", a.password));
			for (Map.Entry<String, String> attr : attrs(a).entrySet()) {
				records.add(fields(attr.getKey(), attr.getValue(), a.profile.get(attr.getKey())));
			}
			return ok(records);
		}
		case "update_my_profile":
			putValues(account(p.get(0)).profile, array);
			return "0|资料已保存";
		case "update_basic_profile": {
			Account a = account(p.get(0));
			Account other = findByEmail(p.get(2));
			if (other != null && other != a) {
				return "1|该电子邮件已被其他用户使用";
			}
			a.name = p.get(1);
			a.email = p.get(2);
			return "0|资料已修改";
		}
		case "change_password": {
			Account a = account(p.get(0));
			if (!a.password.equals(p.get(1))) {
				return "1|原密码不正确";
			}
			a.password = p.get(2);
			return "0|密码已修改";
		}
		case "send_comments":
			comments.add(p.get(1));
			return "0|感谢您的意见";

		// Groups and attributes
		case "list_my_group":
		case "view_group":
			return ok(pairs(groups(account(p.get(0)))));
		case "add_group": {
			Account a = account(p.get(0));
			return addNamed(groups(a), a.groups, p.get(1), "分组");
		}
		case "edit_group":
			return renameNamed(account(p.get(0)).groups, p.get(1), p.get(2), "分组");
		case "delete_group": {
			Account a = account(p.get(0));
			if (a.groups.remove(p.get(1)) == null) {
				return "1|不能删除该分组";
			}
			for (Contact c : a.contacts.values()) {
				if (c.groupId.equals(p.get(1))) {
					c.groupId = DEFAULT_GROUP;
				}
			}
			for (Set<String> groupIds : a.hidden.values()) {
				groupIds.remove(p.get(1));
			}
			return "0|分组已删除";
		}
		case "list_my_attr":
			return ok(pairs(attrs(account(p.get(0)))));
		case "add_attr": {
			Account a = account(p.get(0));
			return addNamed(attrs(a), a.attrs, p.get(1), "属性");
		}
		case "edit_attr":
			return renameNamed(account(p.get(0)).attrs, p.get(1), p.get(2), "属性");
		case "delete_attr": {
			Account a = account(p.get(0));
			if (a.attrs.remove(p.get(1)) == null) {
				return "1|不能删除该属性";
			}
			a.profile.remove(p.get(1));
			a.hidden.remove(p.get(1));
			for (Contact c : a.contacts.values()) {
				c.values.remove(p.get(1));
			}
			return "0|属性已删除";
		}
		case "list_basic_attr_block": {
			Account a = account(p.get(0));
			Set<String> hidden = hiddenGroups(a, p.get(1));
			List<String> records = new ArrayList<String>();
			for (Map.Entry<String, String> g : groups(a).entrySet()) {
				records.add(fields(hidden.contains(g.getKey()) ? "1" : "0", g.getKey(), g.getValue()));
			}
			return ok(records);
		}
		case "basic_attr_block": {
			Account a = account(p.get(0));
			Set<String> hidden = new HashSet<String>();
			for (Map.Entry<String, String> e : array.entrySet()) {
				if ("Y".equals(e.getValue())) {
					hidden.add(e.getKey().substring(1));
				}
			}
			a.hidden.put(p.get(1), hidden);
			return "0|设置已保存";
		}
		case "list_master_group_and_attr": {
			Account a = account(p.get(0));
			List<String> records = new ArrayList<String>();
			for (String pair : pairs(groups(a))) {
				records.add("0#" + pair);
			}
			for (String pair : pairs(attrs(a))) {
				records.add("1#" + pair);
			}
			return ok(records);
		}

		// Contacts
		case "list_friend":
			return listContacts(account(p.get(0)), null, null);
		case "find_friend":
			return listContacts(account(p.get(0)), null, p.get(1).toLowerCase());
		case "list_group":
			return listContacts(account(p.get(0)), p.get(1), null);
		case "add_friend": {
			Account a = account(p.get(0));
			Contact c = newContact(a, p.get(2), groups(a).containsKey(p.get(1)) ? p.get(1) : DEFAULT_GROUP);
			List<String> attrIds = new ArrayList<String>(attrs(a).keySet());
			for (int i = 0; i < attrIds.size(); i++) {
				putValue(c.values, attrIds.get(i), array.get("A" + (i + 1)));
			}
			return "0|联系人已添加";
		}
		case "display_friend": {
			Account a = account(p.get(0));
			Contact c = contact(a, p.get(1));
			List<String> records = new ArrayList<String>();
			records.add(fields("姓名", c.name));
			records.add(fields("分组", groups(a).get(c.groupId)));
			for (Map.Entry<String, String> attr : attrs(a).entrySet()) {
				if (c.values.containsKey(attr.getKey())) {
					records.add(fields(attr.getValue(), c.values.get(attr.getKey())));
				}
			}
			return ok(records);
		}
		case "list_friend_attr_and_value": {
			Account a = account(p.get(0));
			Contact c = contact(a, p.get(1));
			List<String> records = new ArrayList<String>();
			records.add(fields("0", "姓名", c.name));
			records.add(fields("0", "分组", groups(a).get(c.groupId)));
			for (Map.Entry<String, String> attr : attrs(a).entrySet()) {
				records.add(fields(attr.getKey(), attr.getValue(), c.values.get(attr.getKey())));
			}
			return ok(records);
		}
		case "update_friend_info":
			putValues(contact(account(p.get(0)), p.get(1)).values, array);
			return "0|联系人资料已保存";
		case "list_friend_basic": {
			Account a = account(p.get(0));
			Contact c = contact(a, p.get(1));
			List<String> records = new ArrayList<String>();
			records.add(fields("0", "0", c.name));
			for (Map.Entry<String, String> g : groups(a).entrySet()) {
				records.add(fields(g.getKey().equals(c.groupId) ? "1" : "0", g.getKey(), g.getValue()));
			}
			return ok(records);
		}
		case "update_friend_basic_info": {
			Account a = account(p.get(0));
			Contact c = contact(a, p.get(1));
			c.name = p.get(2);
			c.groupId = groups(a).containsKey(p.get(3)) ? p.get(3) : DEFAULT_GROUP;
			return "0|联系人已修改";
		}
		case "delete_friend": {
			Account a = account(p.get(0));
			a.contacts.remove(contact(a, p.get(1)).id);
			return "0|联系人已删除";
		}
		case "upload_from_phone": {
			Account a = account(p.get(0));
			int added = 0;
			for (String entry : array.values()) {
				String[] f = entry.split("#");
				String phone = f.length > 2 ? f[2] : "";
				boolean known = false;
				for (Contact c : a.contacts.values()) {
					known |= c.name.equals(f[0]) && phone.equals(c.values.getOrDefault(MOBILE, ""));
				}
				if (!known) {
					Contact c = newContact(a, f[0], DEFAULT_GROUP);
					putValue(c.values, MOBILE, phone);
					putValue(c.values, EMAIL, f.length > 3 ? f[3] : "");
					added++;
				}
			}
			return "0|" + added;
		}
		case "download_query": {
			Account a = account(p.get(0));
			Map<String, String> attrs = attrs(a);
			Map<String, String> groups = groups(a);
			List<String> records = new ArrayList<String>();
			for (Contact c : a.contacts.values()) {
				for (Map.Entry<String, String> v : c.values.entrySet()) {
					records.add(fields(c.id, c.name, groups.get(c.groupId), attrs.get(v.getKey()), v.getValue()));
				}
			}
			return ok(records);
		}

		// Friends
		case "list_potential_friend":
		case "search_friend": {
			Account a = account(p.get(0));
			String keyword = method.equals("search_friend") ? p.get(1).toLowerCase() : null;
			List<String> records = new ArrayList<String>();
			for (Account other : accounts.values()) {
				boolean match = keyword == null ? linkedContact(a, other.id) == null
						: other.name.toLowerCase().contains(keyword) || other.email.toLowerCase().contains(keyword);
				if (other != a && match) {
					records.add(fields(other.id, other.name));
				}
			}
			return keyword != null && records.isEmpty() ? "1|没有找到符合条件的用户" : ok(records);
		}
		case "send_request": {
			Account a = account(p.get(0));
			Account other = account(p.get(1));
			if (linkedContact(a, other.id) != null) {
				return "1|你们已经是好友";
			}
			post(other.id, "3", a.name, "好友请求", p.get(2), a.id);
			return "0|好友请求已发送";
		}
		case "add_friendship": {
			Account a = account(p.get(0));
			Message request = message(p.get(1));
			Account requester = account(request.friendId);
			befriend(a, requester);
			Contact mine = befriend(requester, a);
			messages.remove(request);
			post(requester.id, "8", a.name, "好友请求已通过", a.name + " 已同意您的好友请求", mine.id);
			return "0|已成为好友";
		}
		case "syn_friend": {
			Account a = account(p.get(0));
			Contact c = contact(a, p.get(1));
			if (c.linked == null) {
				return "1|该联系人不是好友";
			}
			Account other = account(c.linked);
			Contact back = linkedContact(other, a.id);
			if (back != null && back.state.equals("Block")) {
				return "1|对方已屏蔽您，无法同步";
			}
			c.name = other.name;
			c.values.clear();
			c.values.putAll(visibleProfile(other, back == null ? DEFAULT_GROUP : back.groupId));
			c.syncTime = now();
			return "0|同步成功";
		}
		case "block_friend": {
			Contact c = contact(account(p.get(0)), p.get(1));
			c.state = c.state.equals("Normal") ? "Block" : "Normal";
			return "0|设置成功";
		}
		case "list_friend_state": {
			List<String> records = new ArrayList<String>();
			for (Contact c : account(p.get(0)).contacts.values()) {
				if (c.linked != null) {
					records.add(fields(c.linked, c.id, c.name, c.syncTime, c.state));
				}
			}
			return ok(records);
		}

		// Messages
		case "list_my_message":
		case "list_history_message": {
			boolean read = method.equals("list_history_message");
			List<String> records = new ArrayList<String>();
			for (Message m : messages) {
				if (m.to.equals(p.get(0)) && m.read == read) {
					records.add(fields(m.type, m.id, m.title, m.sender));
				}
			}
			return ok(records);
		}
		case "display_system_message":
		case "display_friend_message_new": {
			Message m = message(p.get(0));
			m.read = true;
			String text = m.id + "#" + m.sender + "#" + m.time + "#" + m.title + "#" + m.content + "#" + m.type;
			return "0|" + (method.equals("display_system_message") ? text : text + "#" + m.friendId);
		}
		case "delete_message":
			messages.remove(message(p.get(1)));
			return "0|讯息已删除";
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	private String newId() {
		return String.valueOf(nextId++);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private Account account(String id) {
		Account a = accounts.get(id);
		if (a == null) {
			throw new IllegalArgumentException("unknown account " + id);
		}
		return a;
	}

	private Account findByEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	private static Contact contact(Account a, String id) {
		Contact c = a.contacts.get(id);
		if (c == null) {
			throw new IllegalArgumentException("unknown contact " + id);
		}
		return c;
	}

	private Contact newContact(Account a, String name, String groupId) {
		Contact c = new Contact();
		c.id = newId();
		c.name = name;
		c.groupId = groupId;
		a.contacts.put(c.id, c);
		return c;
	}

	private static Contact linkedContact(Account a, String accountId) {
		for (Contact c : a.contacts.values()) {
			if (accountId.equals(c.linked)) {
				return c;
			}
		}
		return null;
	}

	/** Files other in a's book as a friend, with what other shows the default group. */
	private Contact befriend(Account a, Account other) {
		Contact c = newContact(a, other.name, DEFAULT_GROUP);
		c.linked = other.id;
		c.syncTime = now();
		c.values.putAll(visibleProfile(other, DEFAULT_GROUP));
		return c;
	}

	private static Map<String, String> visibleProfile(Account a, String groupId) {
		Map<String, String> values = new LinkedHashMap<String, String>(a.profile);
		for (Iterator<String> it = values.keySet().iterator(); it.hasNext();) {
			if (hiddenGroups(a, it.next()).contains(groupId)) {
				it.remove();
			}
		}
		return values;
	}

	private static Set<String> hiddenGroups(Account a, String attrId) {
		Set<String> groupIds = a.hidden.get(attrId);
		return groupIds == null ? new HashSet<String>() : groupIds;
	}

	private Message message(String id) {
		for (Message m : messages) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		throw new IllegalArgumentException("unknown message " + id);
	}

	private void post(String to, String type, String sender, String title, String content, String friendId) {
		Message m = new Message();
		m.id = newId();
		m.to = to;
		m.type = type;
		m.sender = sender;
		m.time = now();
		m.title = title;
		m.content = content;
		m.friendId = friendId;
		messages.add(m);
	}

	private static Map<String, String> groups(Account a) {
		return fixedThenOwn(GROUPS, a.groups);
	}

	private static Map<String, String> attrs(Account a) {
		return fixedThenOwn(ATTRS, a.attrs);
	}

	private static Map<String, String> fixedThenOwn(String[] fixed, Map<String, String> own) {
		Map<String, String> all = new LinkedHashMap<String, String>();
		for (int i = 0; i < fixed.length; i++) {
			all.put(String.valueOf(i + 1), fixed[i]);
		}
		all.putAll(own);
		return all;
	}

	private String addNamed(Map<String, String> all, Map<String, String> own, String name, String what) {
		if (all.containsValue(name)) {
			return "1|" + what + "名称已存在";
		}
		String id = newId();
		own.put(id, name);
		return "0|" + id;
	}

	private static String renameNamed(Map<String, String> own, String id, String name, String what) {
		if (!own.containsKey(id)) {
			return "1|不能修改该" + what;
		}
		own.put(id, name);
		return "0|" + what + "已修改";
	}

	/** Stores Attr_Array entries A<attrId>: value; an empty value clears it. */
	private static void putValues(Map<String, String> values, Map<String, String> array) {
		for (Map.Entry<String, String> e : array.entrySet()) {
			putValue(values, e.getKey().substring(1), e.getValue());
		}
	}

	private static void putValue(Map<String, String> values, String attrId, String value) {
		if (value == null || value.trim().isEmpty()) {
			values.remove(attrId);
		} else {
			values.put(attrId, value);
		}
	}

	private String listContacts(Account a, String groupId, String keyword) {
		Map<String, String> groups = groups(a);
		List<String> records = new ArrayList<String>();
		for (Contact c : a.contacts.values()) {
			if (groupId != null && !groupId.equals(c.groupId)) {
				continue;
			}
			if (keyword != null) {
				String text = (c.name + "#" + groups.get(c.groupId) + "#" + String.join("#", c.values.values())).toLowerCase();
				if (!text.contains(keyword)) {
					continue;
				}
			}
			records.add(fields(c.id, c.name, c.values.get(MOBILE)));
		}
		return ok(records);
	}

	private static List<String> pairs(Map<String, String> map) {
		List<String> records = new ArrayList<String>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			records.add(fields(e.getKey(), e.getValue()));
		}
		return records;
	}

	/** Joins fields with '#', leaving out a missing last field. */
	private static String fields(String... values) {
		int n = values.length;
		if (values[n - 1] == null || values[n - 1].isEmpty()) {
			n--;
		}
		return String.join("#", java.util.Arrays.copyOf(values, n));
	}

	private static String ok(List<String> records) {
		return "0|" + String.join(";", records);
	}
}
