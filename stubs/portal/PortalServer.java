/*
 * Stand-in for the portal web service that the MediNexus app calls; the real portal can't be had
 * here. It answers the same web calls (form POSTs to <url>/<MethodName>, XML replies) from
 * accounts, sessions, patient records, doctors and reports held in memory and seeded from
 * seed.xml beside it, and serves the facility logos and report attachments from files/.
 *
 * Alone, from the project root:  java stubs/portal/PortalServer.java [port] [seed file]
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalServer {

	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US);
	static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.US);
	static final String TIMED_OUT = "<NewDataSet><Message>Session timed out. Please login again.</Message></NewDataSet>";

	static class Person {
		int entityId, facilityId, doctorId, facilityDoctorId;
		String first, surname, patientId, accession, email, username, password, providerNo, edi, lastLoggedOn = "";
		LocalDate birth;
		boolean changeRequired;

		String listName() {
			return surname + ", " + first;
		}
	}

	static class Report {
		String ref, id, title, html, comments = "";
		Person recipient, patient, doctor;
		String from, to;
		LocalDateTime reportDate, sent;
		LocalDate serviceDate;
		boolean delayed;
		List<String> images = new ArrayList<>();
		int viewCount, forwardCount;
	}

	final HttpServer server;
	final File filesDir;
	final List<String[]> countries = new ArrayList<>();
	final Map<Integer, String[]> facilities = new HashMap<>();
	final List<Person> people = new ArrayList<>();
	final List<Report> reports = new ArrayList<>();
	final Map<Integer, Person> sessions = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	int nextLogId = 7001, nextForward = 1;
	/** Mail the portal has sent: address to the text of the last mail. */
	public final Map<String, String> outbox = new LinkedHashMap<>();

	public static PortalServer start(int port, File seed) throws Exception {
		return new PortalServer(port, seed);
	}

	PortalServer(int port, File seed) throws Exception {
		filesDir = new File(seed.getParentFile(), "files");
		load(seed);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		File seed = new File(args.length > 1 ? args[1] : "stubs/portal/seed.xml");
		PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, seed);
		System.out.println("Portal stand-in at " + portal.url() + "/portalwebservice.asmx");
	}

	void load(File seed) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getDocumentElement();
		for (Element e : children(root, "Country"))
			countries.add(new String[] { e.getAttribute("Name"), e.getAttribute("Phone"), e.getAttribute("Email") });
		for (Element e : children(root, "Facility"))
			facilities.put(Integer.parseInt(e.getAttribute("ID")),
					new String[] { e.getAttribute("Name"), e.getAttribute("Code"), e.getAttribute("Logo") });
		for (String tag : new String[] { "Patient", "Doctor" }) {
			for (Element e : children(root, tag)) {
				Person p = new Person();
				p.entityId = Integer.parseInt(e.getAttribute("EntityID"));
				p.facilityId = Integer.parseInt(e.getAttribute("FacilityID"));
				p.first = e.getAttribute("FirstName");
				p.surname = e.getAttribute("Surname");
				p.email = e.getAttribute("Email");
				p.username = e.getAttribute("Username");
				p.password = e.getAttribute("Password");
				p.patientId = e.getAttribute("PatientID");
				p.accession = e.getAttribute("AccessionNumber");
				p.changeRequired = e.getAttribute("ChangePasswordRequired").equals("true");
				if (e.hasAttribute("DateOfBirth"))
					p.birth = LocalDate.parse(e.getAttribute("DateOfBirth"));
				if (tag.equals("Doctor")) {
					p.doctorId = Integer.parseInt(e.getAttribute("Doctor_ID"));
					p.facilityDoctorId = Integer.parseInt(e.getAttribute("FacilityDoctor_ID"));
					p.providerNo = e.getAttribute("ProviderNo");
					p.edi = e.getAttribute("EDI");
				}
				people.add(p);
			}
		}
		// Dates are given as days before today, so the seeded reports keep their age.
		LocalDate today = LocalDate.now();
		for (Element e : children(root, "Report")) {
			Report r = new Report();
			r.ref = e.getAttribute("Ref");
			r.id = e.getAttribute("ID");
			r.title = e.getAttribute("Title");
			r.html = e.getTextContent().trim();
			r.patient = entity(Integer.parseInt(e.getAttribute("Patient")));
			r.recipient = e.hasAttribute("To") ? entity(Integer.parseInt(e.getAttribute("To"))) : r.patient;
			r.doctor = find(p -> p.doctorId > 0 && String.valueOf(p.facilityDoctorId).equals(e.getAttribute("FacilityDoctor_ID")));
			r.from = r.doctor.listName();
			r.to = r.recipient.listName();
			String[] sent = e.getAttribute("Sent").split(" "), reported = e.getAttribute("ReportDate").split(" ");
			r.sent = today.minusDays(Integer.parseInt(sent[0])).atTime(LocalTime.parse(sent[1]));
			r.reportDate = today.minusDays(Integer.parseInt(reported[0])).atTime(LocalTime.parse(reported[1]));
			r.serviceDate = r.reportDate.toLocalDate();
			r.delayed = e.getAttribute("Delayed").equals("1");
			for (String image : e.getAttribute("Images").split(";"))
				if (!image.isEmpty())
					r.images.add(image);
			reports.add(r);
		}
	}

	static List<Element> children(Element root, String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nl = root.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++)
			list.add((Element) nl.item(i));
		return list;
	}

	Person find(Predicate<Person> test) {
		return people.stream().filter(test).findFirst().orElse(null);
	}

	Person entity(int entityId) {
		return find(p -> p.entityId == entityId);
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			if (path.startsWith("/files/")) {
				File file = new File(filesDir, path.substring(7));
				if (file.getParentFile().equals(filesDir) && file.isFile())
					send(ex, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file.toPath()));
				else
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String reply = call(path.substring(path.lastIndexOf('/') + 1), form(ex.getRequestBody()), base);
			if (reply == null)
				send(ex, 404, "text/plain", "Unknown method".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		Map<String, String> p = new HashMap<>();
		for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	static String esc(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	static String result(String root, boolean ok, String message) {
		return "<" + root + ">" + el("Result", ok) + el("Message", message) + "</" + root + ">";
	}

	static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static boolean startsWith(String text, String prefix) {
		return prefix == null || text.toLowerCase(Locale.US).startsWith(prefix.trim().toLowerCase(Locale.US));
	}

	String call(String method, Map<String, String> p, String base) {
		switch (method) {
		case "GetAllCountriesInfo":
			StringBuilder countryList = new StringBuilder("<Countries>");
			for (String[] c : countries)
				countryList.append("<Country>").append(el("CountryName", c[0])).append(el("SupportPhone", c[1]))
						.append(el("SupportEmail", c[2])).append(el("DataUrl", base + "/portalwebservice.asmx")).append("</Country>");
			return countryList.append("</Countries>").toString();
		case "LoginPatient":
			return login(p.get("userId"), p.get("password"));
		case "EmailTempPassword":
			return emailTempPassword(p.get("email"), number(p.get("facilityID")));
		case "PatientNewRegistration":
			return register(p);
		case "ChangePassword":
			return changePassword(p);
		}
		Person user = sessions.get(number(p.get("LogID")));
		if (user == null)
			return TIMED_OUT;
		switch (method) {
		case "Logout":
			sessions.remove(number(p.get("LogID")));
			return "<Logout>" + el("Result", true) + "</Logout>";
		case "GetListOfDoctors":
			int facility = number(p.get("FacilityID"));
			return doctors(d -> facility == 0 || d.facilityId == facility);
		case "SearchDoctor":
			return doctors(d -> startsWith(d.surname, p.get("DoctorSurname")) && startsWith(d.first, p.get("DoctorFirstname")));
		case "GetInbox":
			return inbox(user, p, false);
		case "GetInboxsearch":
			return inbox(user, p, true);
		case "GetReport":
			return report(user, p.get("ReportRefID"), base);
		case "GetReportLink":
			Report r = visible(user, p.get("ReportRefID"));
			if (r == null || r.delayed)
				return "<GetReportLink>" + el("Result", false) + "</GetReportLink>";
			String key = Integer.toHexString((r.ref + ":" + user.entityId).hashCode());
			// The link is sent as the portal sends it, with its '&' left bare.
			return "<GetReportLink>" + el("Result", true) + "<ReportLink>" + base + "/ReportView.aspx?ref=" + r.ref + "&key=" + key
					+ "</ReportLink></GetReportLink>";
		case "ForwardReport":
			return forward(user, p);
		}
		return null;
	}

	String login(String userId, String password) {
		Person user = find(x -> !x.username.isEmpty() && x.username.equalsIgnoreCase(userId) && x.password.equals(password));
		if (user == null)
			return result("Login", false, "Invalid username or password.");
		int logId = nextLogId++;
		sessions.put(logId, user);
		String lastLoggedOn = user.lastLoggedOn;
		user.lastLoggedOn = LocalDateTime.now().format(DAY_TIME);
		return "<Login>" + el("Result", true) + el("LoginUsername", user.username) + el("ChangePasswordRequired", user.changeRequired)
				+ el("EntityID", user.entityId) + el("FullName", user.first + " " + user.surname) + el("LastLoggedOn", lastLoggedOn)
				+ el("DbUserID", 1000 + user.entityId) + el("FacilityID", user.facilityId) + el("DoctorID", user.doctorId)
				+ el("LogID", logId) + "</Login>";
	}

	String newPassword() {
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 10; i++)
			password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
		return password.toString();
	}

	String emailTempPassword(String email, int facilityId) {
		Person user = find(x -> !x.username.isEmpty() && x.email.equalsIgnoreCase(email) && (facilityId == 0 || x.facilityId == facilityId));
		if (user == null)
			return el("EmailTempPassword", "No account is registered with that email address.");
		user.password = newPassword();
		user.changeRequired = true;
		outbox.put(user.email, "Your temporary password is: " + user.password);
		return el("EmailTempPassword", "A temporary password has been emailed to " + user.email + ".");
	}

	String register(Map<String, String> p) {
		String dob = p.getOrDefault("DateOfBirth", "");
		Person patient = find(x -> x.birth != null && x.facilityId == number(p.get("FacilityID"))
				&& x.first.equalsIgnoreCase(p.get("FirstName")) && x.surname.equalsIgnoreCase(p.get("Surname"))
				&& dob.startsWith(x.birth + "T") && x.patientId.equalsIgnoreCase(p.get("PatientID"))
				&& x.accession.equalsIgnoreCase(p.get("AccessionNumber")));
		String refusal = patient == null ? "No patient record matches the details entered."
				: !patient.username.isEmpty() ? "This patient is already registered. Please log in." : null;
		if (refusal != null)
			return "<PatientNewRegistration>" + esc(refusal) + el("Result", false) + "</PatientNewRegistration>";
		String username = (patient.first.charAt(0) + patient.surname).toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
		for (int n = 2; find(taken(username)) != null; n++)
			username = username.replaceAll("[0-9]*$", "") + n;
		patient.username = username;
		patient.password = newPassword();
		patient.changeRequired = true;
		return "<PatientNewRegistration>" + el("Result", true) + el("EntityID", patient.entityId) + el("ChangePasswordRequired", true)
				+ el("FullName", patient.first + " " + patient.surname) + el("LoginUsername", username) + el("Email", patient.email)
				+ "</PatientNewRegistration>";
	}

	static Predicate<Person> taken(String username) {
		return x -> x.username.equalsIgnoreCase(username);
	}

	/**
	 * With a session a user changes their own password; without one only an account that must
	 * change its password (new or given a temporary one) may.
	 */
	String changePassword(Map<String, String> p) {
		Person user = entity(number(p.get("EntityID")));
		String logId = p.get("LogID");
		if (logId != null && sessions.get(number(logId)) == null)
			return TIMED_OUT;
		if (user == null || user.username.isEmpty() || (logId == null ? !user.changeRequired : sessions.get(number(logId)) != user))
			return result("ChangePassword", false, "The password of this account can't be changed.");
		if (p.getOrDefault("NewPassword", "").isEmpty())
			return result("ChangePassword", false, "Enter a new password.");
		user.password = p.get("NewPassword");
		user.changeRequired = false;
		return result("ChangePassword", true, "Your password has been changed.");
	}

	String doctors(Predicate<Person> test) {
		StringBuilder xml = new StringBuilder("<NewDataSet>");
		for (Person d : people)
			if (d.doctorId > 0 && test.test(d))
				xml.append("<Table>").append(el("FacilityDoctor_ID", d.facilityDoctorId)).append(el("Doctor_ID", d.doctorId))
						.append(el("FullName", d.listName())).append(el("ProviderNo", d.providerNo)).append(el("EDI", d.edi)).append("</Table>");
		return xml.append("</NewDataSet>").toString();
	}

	String inbox(Person user, Map<String, String> p, boolean search) {
		int facility = number(p.get("FacilityID"));
		Predicate<Report> test = r -> r.recipient == user && (facility == 0 || r.patient.facilityId == facility);
		if (search) {
			LocalDate from, to;
			try {
				from = LocalDate.parse(p.get("DateFrom"));
				to = LocalDate.parse(p.get("DateTo"));
			} catch (RuntimeException e) {
				return "<NewDataSet>" + el("Message", "Invalid date range.") + "</NewDataSet>";
			}
			int doctor = number(p.get("FacilityDoctor_ID"));
			String title = p.getOrDefault("ReportTitle", "").trim().toLowerCase(Locale.US);
			test = test.and(r -> !r.sent.toLocalDate().isBefore(from) && !r.sent.toLocalDate().isAfter(to)
					&& (doctor == 0 || r.doctor.facilityDoctorId == doctor) && startsWith(r.patient.first, p.get("PatientFirstName"))
					&& startsWith(r.patient.surname, p.get("PatientLastName")) && r.title.toLowerCase(Locale.US).contains(title));
		}
		StringBuilder xml = new StringBuilder("<NewDataSet>");
		reports.stream().filter(test).sorted(Comparator.comparing((Report r) -> r.sent).reversed()).forEach(r -> xml.append("<Table>")
				.append(el("ReportID", r.id)).append(el("ReportTitle", r.title)).append(el("ReportDate", r.reportDate.format(DAY_TIME)))
				.append(el("FacilityCode", facilities.get(r.patient.facilityId)[1])).append(el("DoctorID", r.doctor.doctorId))
				.append(el("ImageNum", r.images.size())).append(el("ReportRef_ID", r.ref)).append(el("PatientName", r.patient.listName()))
				.append(el("SentDT", r.sent.format(DAY_TIME))).append(el("ViewCount", r.viewCount)).append(el("From", r.from))
				.append(el("To", r.to)).append(el("Urgent", 0)).append(el("SignificantFinding", 0)).append(el("DICOMLinkFormat", ""))
				.append(el("ReceiveDICOM", 0)).append(el("AccessionNoList", r.patient.accession))
				.append(el("ForwardCount", r.forwardCount)).append("</Table>"));
		if (xml.indexOf("<Table>") < 0)
			xml.append(el("Message", "No reports found."));
		return xml.append("</NewDataSet>").toString();
	}

	Report visible(Person user, String ref) {
		return reports.stream().filter(r -> r.recipient == user && r.ref.equals(ref)).findFirst().orElse(null);
	}

	String report(Person user, String ref, String base) {
		Report r = visible(user, ref);
		if (r == null)
			return "<NewDataSet>" + el("Message", "Report not found.") + "</NewDataSet>";
		r.viewCount++;
		StringBuilder xml = new StringBuilder("<GetReport><ReportAttributes>")
				.append(el("FacilityLogo", base + "/files/" + facilities.get(r.patient.facilityId)[2])).append(el("From", r.from))
				.append(el("To", r.to)).append(el("ReportTitle", r.title)).append(el("SentDate", r.sent.format(DAY_TIME)))
				.append(el("ImageCount", r.images.size())).append(el("PatientName", r.patient.listName()))
				.append(el("PatientBirthDate", r.patient.birth.format(DAY))).append(el("ReportDate", r.reportDate.format(DAY_TIME)))
				.append(el("ServiceDate", r.serviceDate.format(DAY))).append(el("Comments", r.comments))
				.append(el("ReportDelayed", r.delayed ? 1 : 0)).append("</ReportAttributes>").append(el("reportHTML", r.html))
				.append(el("AttachmentsURL", base + "/files/"));
		for (String image : r.images)
			xml.append("<IMAGE MagnifyImage=\"").append(esc(image)).append("\"/>");
		return xml.append("</GetReport>").toString();
	}

	String forward(Person user, Map<String, String> p) {
		Report r = visible(user, p.get("ReportRefID"));
		Person doctor = find(x -> x.doctorId > 0 && x.doctorId == number(p.get("Doctor_ID")));
		if (r == null || doctor == null)
			return result("ForwardReport", false, r == null ? "Report not found." : "Doctor not found.");
		Report copy = new Report();
		copy.ref = "F" + nextForward++;
		copy.id = r.id;
		copy.title = r.title;
		copy.html = r.html;
		copy.patient = r.patient;
		copy.doctor = r.doctor;
		copy.recipient = doctor;
		copy.from = user.listName();
		copy.to = doctor.listName();
		copy.reportDate = r.reportDate;
		copy.serviceDate = r.serviceDate;
		copy.sent = LocalDateTime.now();
		copy.delayed = r.delayed;
		copy.images = r.images;
		copy.comments = p.getOrDefault("Comments", "");
		reports.add(copy);
		r.forwardCount++;
		return result("ForwardReport", true, "The report has been forwarded to " + doctor.listName() + ".");
	}
}
