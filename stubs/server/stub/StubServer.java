/*
 * Stand-in for the app's four servers (user :6129, print :7080, library :6123, pay :8080), which
 * cannot be reached here. It is not the real service: one small JDK HttpServer answers every
 * address of UrlUtils from in-memory state, in the shapes the app's code reads, plus the files
 * and pictures it hands out (http://files.campusprint.example:6123/...). The hosts file next to
 * it (stubs/hosts) points all those names at 127.0.0.1. No SMS is sent (a test reads the code
 * with lastCode) and the pay server never pays (only a test's own markPaid does).
 *
 * Replies: {"result":1,"body":...} or {"result":0,"body":{"errorDescription":"..."}}.
 * Prices are in cents. Order states: 1 unpaid, 2 paid, 3 cancelled, 4/5 printed, 6 refunded.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {

    public static final int USER = 6129, PRINT = 7080, LIB = 6123, PAY = 8080;
    /** Files, previews and pictures are served by the library port under this host. */
    public static final String FILES = "http://files.campusprint.example:" + LIB;
    /** Cents per printed side single-sided, and per sheet double-sided. */
    public static final int PRICE_SIDE = 10, PRICE_SHEET_BOTH = 15;
    public static final List<String> HANDOUTS = Arrays.asList("X11", "X21", "X31", "X22", "X32", "X33");
    public static volatile boolean verbose;

    // ------------------------------------------------------------------ state (public for tests)

    public static class School {
        public int id; public String name, spell;
        School(String name, String spell) { id = next("school"); this.name = name; this.spell = spell; }
    }
    public static class Major {
        public int id; public String name;
        Major(String name) { id = next("major"); this.name = name; }
    }
    public static class Building {
        public int id, schoolId, printshopId, actived; public String name; public long createdAt = System.currentTimeMillis();
        public Building(int schoolId, String name, int printshopId, int actived) {
            id = next("building"); this.schoolId = schoolId; this.name = name; this.printshopId = printshopId; this.actived = actived;
        }
    }
    public static class Student {
        public int id; public String cellphone, password, nickName, avatar, room;
        public Integer schoolId, majorGroupId, buildingId, startYear; public long createdAt, updatedAt;
    }
    /** A file registered by endCreate (2008); fileId is the upload key its bytes are stored under. */
    public static class FileRec {
        public int id, studentId, pages; public String fileId, fileName, name, extension; public long createdAt;
    }
    /** A document: a library one (studentId 0, category 1..4) or a user's own (category 0). */
    public static class Doc {
        public int id, studentId, category, documentId, pages, readCount, averageScore;
        public String name, fileName, extension, fileId; public List<String> tags = new ArrayList<>();
        public long createdAt, updatedAt;
    }
    public static class Mark { public int id, studentId, studentDocumentId; public long createdAt; }
    /** A print task; in the cart while orderId is null. */
    public static class Task {
        public int id, studentId, studentDocumentId, pages, copies = 1;
        public String fileName, name, bothside = "0", handouts = "X11", orderId; public long createdAt;
    }
    public static class Order {
        public String id, printShopId, deliveryRoom, deliveryNote, deliveryTime, chargeId;
        public int studentId, buildingId, discountId, state, price, actualPrice;
        public List<Task> tasks = new ArrayList<>(); public long createdAt, updatedAt;
    }
    public static class Comment {
        public int id, studentId, studentDocumentId; public String content; public long createdAt;
    }
    /** actualPrice = price * rate / 100 - minus, for orders of at least minPrice. */
    public static class Discount {
        public int id, rate, minus, minPrice, actived = 1; public String name;
        Discount(String name, int rate, int minus, int minPrice) {
            id = next("discount"); this.name = name; this.rate = rate; this.minus = minus; this.minPrice = minPrice;
        }
    }
    public static class Banner {
        public int id; public String type, picUrl, url, title;
        Banner(String type, String picture, String title, String url) {
            id = next("banner"); this.type = type; picUrl = FILES + "/f/" + picture; this.title = title; this.url = url;
        }
    }

    public static final Map<Integer, School> schools = new LinkedHashMap<>();
    public static final Map<Integer, Major> majors = new LinkedHashMap<>();
    public static final Map<Integer, Building> buildings = new LinkedHashMap<>();
    public static final Map<Integer, Student> students = new LinkedHashMap<>();
    /** token -> student id */
    public static final Map<String, Integer> tokens = new HashMap<>();
    /** cellphone -> last SMS code sent */
    public static final Map<String, String> codes = new HashMap<>();
    /** key -> bytes of every file and picture served under FILES + "/f/" + key */
    public static final Map<String, byte[]> files = new HashMap<>();
    /** upload key handed out (1010, 2007) -> student id it was handed to */
    public static final Map<String, Integer> uploads = new HashMap<>();
    public static final Map<Integer, FileRec> fileRecords = new LinkedHashMap<>();
    public static final Map<Integer, Doc> documents = new LinkedHashMap<>();
    public static final List<Mark> marks = new ArrayList<>();
    public static final Map<Integer, Task> tasks = new LinkedHashMap<>();
    public static final Map<String, Order> orders = new LinkedHashMap<>();
    public static final List<Comment> comments = new ArrayList<>();
    public static final Map<Integer, Discount> discounts = new LinkedHashMap<>();
    public static final List<Banner> banners = new ArrayList<>();
    /** charge id -> charge object made by the pay server */
    public static final Map<String, Map<String, Object>> charges = new LinkedHashMap<>();

    private static final Map<String, Integer> seq = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<HttpServer> servers = new ArrayList<>();
    private static boolean started;

    // ------------------------------------------------------------------ test API

    /** Starts the four servers once per JVM, with the seed data. */
    public static synchronized void start() {
        if (started) return;
        reset();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        IOException[] failure = new IOException[1];
        // Started from a daemon thread: the servers' dispatcher threads inherit it, so a test JVM
        // can still exit (main keeps itself alive).
        Thread starter = new Thread(() -> {
            try {
                for (int port : new int[]{USER, PRINT, LIB, PAY}) {
                    HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), port), 50);
                    server.createContext("/", StubServer::handle);
                    server.setExecutor(pool);
                    server.start();
                    servers.add(server);
                }
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw new UncheckedIOException(failure[0]);
        started = true;
    }

    /** The last SMS code sent to a number (1001), or null. */
    public static synchronized String lastCode(String cellphone) {
        return codes.get(cellphone);
    }

    /** The billing stand-in never pays: this marks an unpaid order paid, with its charges. */
    public static synchronized boolean markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.state != 1) return false;
        o.state = 2;
        o.updatedAt = System.currentTimeMillis();
        for (Map<String, Object> charge : charges.values()) {
            if (orderId.equals(charge.get("order_no"))) charge.put("paid", true);
        }
        return true;
    }

    public static synchronized Student studentByPhone(String cellphone) {
        for (Student s : students.values()) if (s.cellphone.equals(cellphone)) return s;
        return null;
    }

    /** Back to the seed data. */
    public static synchronized void reset() {
        for (Map<?, ?> m : Arrays.asList(schools, majors, buildings, students, tokens, codes, files, uploads,
                fileRecords, documents, tasks, orders, discounts, charges, seq)) m.clear();
        marks.clear();
        comments.clear();
        banners.clear();
        long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;

        files.put("avatar.png", StubFiles.png(16, 16, 0x9e9e9e));
        files.put("banner-1.png", StubFiles.png(32, 16, 0x2196f3));
        files.put("banner-2.png", StubFiles.png(32, 16, 0xff9800));
        int[] colours = {0x607d8b, 0x4caf50, 0x3f51b5, 0xe91e63, 0x795548};
        for (int c = 0; c <= 4; c++) files.put("thumb-" + c + ".png", StubFiles.png(12, 16, colours[c]));

        for (School s : Arrays.asList(new School("测试学校", "csxx"), new School("华南理工大学", "hnlgdx"),
                new School("武汉大学", "whdx"))) schools.put(s.id, s);
        for (String name : new String[]{"计算机科学与技术", "软件工程", "英语", "会计学"}) {
            Major m = new Major(name);
            majors.put(m.id, m);
        }
        for (Building b : Arrays.asList(new Building(1, "1号楼", 11, 1), new Building(1, "2号楼", 11, 1),
                new Building(1, "3号楼", 12, 0), new Building(2, "西一宿舍", 21, 1), new Building(3, "枫园五舍", 31, 1))) {
            buildings.put(b.id, b);
        }
        for (Discount d : Arrays.asList(new Discount("满2元立减1元", 100, 100, 200), new Discount("全场九折", 90, 0, 0))) {
            discounts.put(d.id, d);
        }

        libDoc("数据结构课件", 1, 3, 120, now - 9 * day, "数据结构", "计算机");
        libDoc("计算机网络实验指导", 1, 2, 45, now - 8 * day, "计算机", "实验");
        libDoc("高等数学期末复习提纲", 2, 2, 300, now - 7 * day, "高数", "期末");
        libDoc("线性代数习题集", 2, 3, 90, now - 6 * day, "线代", "期末");
        libDoc("社团活动策划书模板", 3, 1, 30, now - 5 * day, "模板");
        libDoc("大学英语四级真题", 4, 2, 210, now - 4 * day, "英语", "四级");
        libDoc("会计从业资格考试大纲", 4, 1, 60, now - 3 * day, "会计", "考试");

        banners.add(new Banner("web", "banner-1.png", "打印须知", "http://campusprint.example/notification"));
        banners.add(new Banner("doc", "banner-2.png", "高数复习", FILES + "/preview/3.pdf"));

        Student s = new Student();
        s.id = next("student");
        s.cellphone = "13800000001";
        s.password = "e14fcd72fc01736928c70c08a0328de5"; // MD5 of 123456
        s.nickName = "小明";
        s.avatar = FILES + "/f/avatar.png";
        s.schoolId = 1;
        s.majorGroupId = 1;
        s.buildingId = 1;
        s.room = "301";
        s.startYear = 2015;
        s.createdAt = s.updatedAt = now - 30 * day;
        students.put(s.id, s);

        Comment c = new Comment();
        c.id = next("comment");
        c.studentId = s.id;
        c.studentDocumentId = 1;
        c.content = "讲得很清楚，适合复习";
        c.createdAt = now - 2 * day;
        comments.add(c);
    }

    public static void main(String[] args) throws InterruptedException {
        verbose = true;
        start();
        System.out.println("stub servers listening on 127.0.0.1:" + USER + ", " + PRINT + ", " + LIB + ", " + PAY);
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ routes

    interface Action { Object run(Req r) throws Fail; }

    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;

        Fail(String message) { super(message); }
    }

    private static final Map<String, Action> routes = new HashMap<>();

    private static void route(int port, String path, Action action) {
        routes.put(port + path, action);
    }

    static {
        route(USER, "/m2/verification/send", StubServer::sendCode);           // 1001
        route(USER, "/m2/student/register", StubServer::register);            // 1002
        route(USER, "/student/login", StubServer::login);                      // 1003
        route(USER, "/m2/student/checkRegister", StubServer::checkRegister);  // 1004
        route(USER, "/m2/student/update", StubServer::update);                // 1005, 1011
        route(USER, "/m2/student/resetPassword", StubServer::resetPassword);  // 1006
        route(USER, "/m2/student/logout", StubServer::logout);                // 1024
        route(PRINT, "/m2/student/listMajor", r -> views(majors.values(), StubServer::view)); // 1007
        route(PRINT, "/m2/school/searchAll", r -> page(r, new ArrayList<>(schools.values()), StubServer::view)); // 1008
        route(LIB, "/m2/img/getVisitUrl", StubServer::imageVisitUrl);         // 1009
        route(LIB, "/m2/img/uploadKey", StubServer::imageUploadKey);          // 1010
        route(PRINT, "/m2/printOrder/list", r -> listOrders(r, 0));           // 1012
        route(PRINT, "/m2/printOrder/listUnpaid", r -> listOrders(r, 1));     // 1013
        route(PRINT, "/m2/printOrder/listPaid", r -> listOrders(r, 2));       // 1014
        route(PRINT, "/m2/printOrder/cancel", StubServer::cancelOrder);       // 1015
        route(PRINT, "/m2/printOrder/refund", StubServer::refundOrder);       // 1016
        route(PAY, "/mobile/pingpp/createCharge", StubServer::createCharge);  // 1017
        route(PRINT, "/m2/student/printTask/listInCart", StubServer::listCart); // 1018
        route(PRINT, "/m2/building/buildings", StubServer::listBuildings);    // 1019
        route(LIB, "/m2/cart/add", StubServer::addToCart);                    // 1021
        route(PRINT, "/m2/printTask/update", StubServer::updateTask);         // 1022
        route(PRINT, "/m2/printTask/remove", StubServer::removeTask);         // 1023
        route(LIB, "/m2/mark/remove", StubServer::removeMark);                // 1025
        route(LIB, "/m2/mark/add", StubServer::addMark);                      // 1026
        route(LIB, "/m2/stdoc/add", StubServer::addStdocs);                   // 1027
        route(LIB, "/m2/comment/list", StubServer::listComments);             // 1028
        route(LIB, "/m2/comment/add", StubServer::addComment);                // 1029
        route(LIB, "/m2/stdoc/myAll", StubServer::myDocs);                    // 1053
        route(LIB, "/m2/index/banner", r -> views(banners, StubServer::view)); // 2002
        route(LIB, "/m2/tags/listIndex", StubServer::hotTags);                // 2003
        route(LIB, "/m2/stdoc/index", StubServer::indexDocs);                 // 2005
        route(LIB, "/m2/stdoc/list", StubServer::listDocs);                   // 2006
        route(LIB, "/m2/document/beginCreate", StubServer::beginCreate);      // 2007
        route(LIB, "/m2/document/endCreate", StubServer::endCreate);          // 2008
        route(LIB, "/m2/stdoc/getM2LoadUrl", StubServer::previewUrl);         // 2009
        route(LIB, "/m2/stdoc/remove", StubServer::removeDoc);                // 2010
        route(PRINT, "/m2/printOrder/create", StubServer::createOrder);       // 2011
        route(PRINT, "/m2/discount/list", r -> views(discounts.values().stream()
                .filter(d -> d.actived == 1).collect(Collectors.toList()), StubServer::view)); // 2012
    }

    // ------------------------------------------------------------------ user server

    static Object sendCode(Req r) throws Fail {
        String phone = phone(r);
        String reason = r.s("reason");
        Student s = studentByPhone(phone);
        if ("register".equals(reason) && s != null) throw new Fail("该手机号已被注册");
        if ("reset_password".equals(reason) && s == null) throw new Fail("该手机号尚未注册");
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return map("cellphone", phone, "reason", reason);
    }

    static Object checkRegister(Req r) throws Fail {
        return studentByPhone(phone(r)) != null;
    }

    static Object register(Req r) throws Fail {
        String phone = phone(r);
        String code = r.need("verificationCode", "请输入验证码");
        String password = r.need("password", "请输入密码");
        if (studentByPhone(phone) != null) throw new Fail("该手机号已被注册");
        checkCode(phone, code);
        Student s = new Student();
        s.id = next("student");
        s.cellphone = phone;
        s.password = password;
        String nick = r.s("nickName");
        s.nickName = blank(nick) ? "用户" + phone.substring(phone.length() - 4) : nick;
        s.avatar = FILES + "/f/avatar.png";
        s.createdAt = s.updatedAt = System.currentTimeMillis();
        students.put(s.id, s);
        return loginBody(s);
    }

    static Object login(Req r) throws Fail {
        String phone = r.need("cellphone", "请输入手机号");
        String password = r.need("password", "请输入密码");
        Student s = studentByPhone(phone);
        if (s == null) throw new Fail("该手机号尚未注册");
        if (!password.equalsIgnoreCase(s.password)) throw new Fail("密码错误");
        return loginBody(s);
    }

    static Object resetPassword(Req r) throws Fail {
        String phone = phone(r);
        String code = r.s("verficationCode") != null ? r.s("verficationCode") : r.s("verificationCode");
        if (blank(code)) throw new Fail("请输入验证码");
        String password = r.need("password", "请输入密码");
        Student s = studentByPhone(phone);
        if (s == null) throw new Fail("该手机号尚未注册");
        checkCode(phone, code);
        s.password = password;
        s.updatedAt = System.currentTimeMillis();
        return true;
    }

    /** 1011/1005: fields left out, empty or "null" keep their value. */
    static Object update(Req r) throws Fail {
        Student s = r.user();
        String id = r.s("id");
        if (has(id) && !id.equals(String.valueOf(s.id))) throw new Fail("只能修改自己的信息");
        Integer schoolId = r.id("schoolId"), majorId = r.id("majorGroupId"), buildingId = r.id("buildingId");
        if (schoolId != null && !schools.containsKey(schoolId)) throw new Fail("学校不存在");
        if (majorId != null && !majors.containsKey(majorId)) throw new Fail("专业不存在");
        if (buildingId != null && !buildings.containsKey(buildingId)) throw new Fail("楼栋不存在");
        String year = r.s("startYear");
        if (has(year) && !year.trim().matches("\\d{4}")) throw new Fail("入学年份不正确");
        if (schoolId != null) s.schoolId = schoolId;
        if (majorId != null) s.majorGroupId = majorId;
        if (buildingId != null) s.buildingId = buildingId;
        // a building of another school than the student's is dropped
        if (s.buildingId != null && !Integer.valueOf(buildings.get(s.buildingId).schoolId).equals(s.schoolId)) s.buildingId = null;
        if (has(year)) s.startYear = Integer.valueOf(year.trim());
        if (has(r.s("nickName"))) s.nickName = r.s("nickName");
        if (has(r.s("room"))) s.room = r.s("room");
        if (has(r.s("avatar"))) s.avatar = r.s("avatar");
        s.updatedAt = System.currentTimeMillis();
        return view(s);
    }

    static Object logout(Req r) throws Fail {
        r.user();
        tokens.remove(r.token);
        return true;
    }

    private static String phone(Req r) throws Fail {
        String phone = r.need("cellphone", "请输入手机号").trim();
        if (!phone.matches("1\\d{10}")) throw new Fail("手机号不正确");
        return phone;
    }

    private static void checkCode(String phone, String code) throws Fail {
        if (!code.trim().equals(codes.get(phone))) throw new Fail("验证码错误");
        codes.remove(phone);
    }

    private static Map<String, Object> loginBody(Student s) {
        String token = hex(16);
        tokens.put(token, s.id);
        return map("token", token, "info", view(s));
    }

    // ------------------------------------------------------------------ pictures (1010, 1009)

    static Object imageUploadKey(Req r) throws Fail {
        Student s = r.user();
        String key = "img-" + hex(8);
        uploads.put(key, s.id);
        return map("imageKey", key, "url", FILES + "/f/" + key);
    }

    static Object imageVisitUrl(Req r) throws Fail {
        Student s = r.user();
        String key = r.need("imageKey", "缺少imageKey");
        if (!Integer.valueOf(s.id).equals(uploads.get(key))) throw new Fail("图片不存在");
        if (!files.containsKey(key)) throw new Fail("图片尚未上传");
        return FILES + "/f/" + key;
    }

    // ------------------------------------------------------------------ print server

    static Object listBuildings(Req r) throws Fail {
        String item = has(r.item) ? r.item : r.s("schoolId");
        Integer schoolId = parseId(item);
        if (schoolId == null || !schools.containsKey(schoolId)) throw new Fail("学校不存在");
        return views(buildings.values().stream().filter(b -> b.schoolId == schoolId)
                .collect(Collectors.toList()), StubServer::view);
    }

    static Object listCart(Req r) throws Fail {
        Student s = r.user();
        return page(r, tasks.values().stream().filter(t -> t.studentId == s.id && t.orderId == null)
                .sorted(Comparator.comparingInt((Task t) -> t.id).reversed())
                .collect(Collectors.toList()), StubServer::view);
    }

    static Object addToCart(Req r) throws Fail {
        Student s = r.user();
        Doc d = readableDoc(s, has(r.item) ? r.item : r.s("id"));
        Task t = new Task();
        t.id = next("task");
        t.studentId = s.id;
        t.studentDocumentId = d.id;
        t.fileName = d.fileName;
        t.name = d.name;
        t.pages = d.pages;
        t.createdAt = System.currentTimeMillis();
        tasks.put(t.id, t);
        return map("printTaskId", String.valueOf(t.id), "pages", t.pages);
    }

    static Object updateTask(Req r) throws Fail {
        Task t = cartTask(r.user(), r.s("printTaskId"));
        int copies = r.i("copies", t.copies);
        String bothside = r.s("bothside") == null ? t.bothside : r.s("bothside");
        String handouts = r.s("handouts") == null ? t.handouts : r.s("handouts");
        if (copies < 1) throw new Fail("份数不正确");
        if (!"0".equals(bothside) && !"1".equals(bothside)) throw new Fail("单双面选项不正确");
        if (!HANDOUTS.contains(handouts)) throw new Fail("版式选项不正确");
        t.copies = copies;
        t.bothside = bothside;
        t.handouts = handouts;
        return view(t);
    }

    static Object removeTask(Req r) throws Fail {
        Task t = cartTask(r.user(), has(r.item) ? r.item : r.s("id"));
        tasks.remove(t.id);
        return true;
    }

    private static Task cartTask(Student s, String id) throws Fail {
        Integer taskId = parseId(id);
        Task t = taskId == null ? null : tasks.get(taskId);
        if (t == null || t.studentId != s.id || t.orderId != null) throw new Fail("打印任务不存在");
        return t;
    }

    /** Cents for one task: sides = ceil(pages / pages per side), sheets double-sided. */
    public static int price(int pages, int copies, String bothside, String handouts) {
        int perSide = (handouts.charAt(1) - '0') * (handouts.charAt(2) - '0');
        int sides = (pages + perSide - 1) / perSide;
        int one = "1".equals(bothside) ? (sides + 1) / 2 * PRICE_SHEET_BOTH : sides * PRICE_SIDE;
        return one * copies;
    }

    static Object createOrder(Req r) throws Fail {
        Student s = r.user();
        Integer buildingId = r.id("deliveryBuildingId");
        Building b = buildingId == null ? null : buildings.get(buildingId);
        if (b == null) throw new Fail("请选择配送楼栋");
        if (b.actived != 1) throw new Fail("该楼栋暂未开通打印服务");
        JsonElement list = r.obj("tasks");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) throw new Fail("没有选择打印任务");
        List<Task> chosen = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) {
            Req item = new Req(e);
            Task t = cartTask(s, item.s("printTaskId"));
            if (chosen.contains(t)) throw new Fail("打印任务重复");
            chosen.add(t);
        }
        Discount discount = null;
        Integer discountId = r.id("discountId");
        if (discountId != null && discountId != 0) {
            discount = discounts.get(discountId);
            if (discount == null || discount.actived != 1) throw new Fail("优惠活动不存在");
        }
        Order o = new Order();
        for (Task t : chosen) o.price += price(t.pages, t.copies, t.bothside, t.handouts);
        o.actualPrice = o.price;
        if (discount != null) {
            if (o.price < discount.minPrice) throw new Fail("订单满" + discount.minPrice / 100.0 + "元才能使用该优惠");
            o.actualPrice = Math.max(1, o.price * discount.rate / 100 - discount.minus);
            o.discountId = discount.id;
        }
        o.id = String.valueOf(100000 + next("order"));
        o.studentId = s.id;
        o.buildingId = b.id;
        o.printShopId = has(r.s("printShopId")) ? r.s("printShopId") : String.valueOf(b.printshopId);
        o.deliveryRoom = r.s("deliveryRoom");
        o.deliveryNote = r.s("deliveryNote");
        o.deliveryTime = r.s("deliveryTime");
        o.state = 1;
        o.createdAt = o.updatedAt = System.currentTimeMillis();
        for (Task t : chosen) {
            t.orderId = o.id;
            o.tasks.add(t);
        }
        orders.put(o.id, o);
        return view(o);
    }

    /** which: 0 all, 1 unpaid, 2 paid (paid and printed). */
    static Object listOrders(Req r, int which) throws Fail {
        Student s = r.user();
        return page(r, orders.values().stream().filter(o -> o.studentId == s.id)
                .filter(o -> which == 0 || (which == 1 ? o.state == 1 : o.state == 2 || o.state == 4 || o.state == 5))
                .sorted(Comparator.comparingLong((Order o) -> o.createdAt).thenComparing(o -> Integer.valueOf(o.id)).reversed())
                .collect(Collectors.toList()), StubServer::view);
    }

    static Object cancelOrder(Req r) throws Fail {
        Order o = order(r.user(), has(r.item) ? r.item : r.s("id"));
        if (o.state != 1) throw new Fail("只有待支付的订单可以取消");
        o.state = 3;
        o.updatedAt = System.currentTimeMillis();
        return view(o);
    }

    static Object refundOrder(Req r) throws Fail {
        Order o = order(r.user(), r.s("printOrderId"));
        if (o.state != 2) throw new Fail("该订单不能退款");
        o.state = 6;
        o.updatedAt = System.currentTimeMillis();
        return view(o);
    }

    private static Order order(Student s, String id) throws Fail {
        Order o = id == null ? null : orders.get(id.trim());
        if (o == null || o.studentId != s.id) throw new Fail("订单不存在");
        return o;
    }

    // ------------------------------------------------------------------ pay server

    /** Makes a charge for an unpaid order; nothing here ever pays it (see markPaid). */
    static Object createCharge(Req r) throws Fail {
        Order o = order(r.user(), r.s("orderId"));
        if (o.state != 1) throw new Fail("订单不是待支付状态");
        String channel = r.s("channel");
        if (!"wx".equals(channel) && !"alipay".equals(channel)) throw new Fail("不支持的支付渠道");
        long created = System.currentTimeMillis() / 1000;
        // Unlike a charge from a real payment service, this one carries no usable channel
        // credential: for wx as for alipay, the credential object holds only an orderInfo string
        // built from the order id, not the signed parameters a real channel needs to take a
        // payment.
        Map<String, Object> charge = map("id", "ch_" + hex(12), "object", "charge", "created", created,
                "livemode", false, "paid", false, "refunded", false, "app", "app_stub", "channel", channel,
                "order_no", o.id, "amount", o.actualPrice, "currency", "cny", "subject", "打印订单" + o.id,
                "body", o.tasks.size() + "份文档", "time_expire", created + 3600,
                "extra", r.obj("extra") == null ? new HashMap<>() : gson.fromJson(r.obj("extra"), Map.class),
                "credential", map("object", "credential", channel, map("orderInfo", "stub:" + o.id)));
        charges.put((String) charge.get("id"), charge);
        o.chargeId = (String) charge.get("id");
        return charge;
    }

    // ------------------------------------------------------------------ library server

    static Object addMark(Req r) throws Fail {
        Student s = r.user();
        Doc d = readableDoc(s, r.s("studentDocumentId"));
        for (Mark m : marks) if (m.studentId == s.id && m.studentDocumentId == d.id) return view(m);
        Mark m = new Mark();
        m.id = next("mark");
        m.studentId = s.id;
        m.studentDocumentId = d.id;
        m.createdAt = System.currentTimeMillis();
        marks.add(m);
        return view(m);
    }

    static Object removeMark(Req r) throws Fail {
        Student s = r.user();
        Integer docId = parseId(has(r.item) ? r.item : r.s("studentDocumentId"));
        boolean removed = docId != null && marks.removeIf(m -> m.studentId == s.id && m.studentDocumentId == docId);
        if (!removed) throw new Fail("没有收藏该文档");
        return true;
    }

    static Object beginCreate(Req r) throws Fail {
        Student s = r.user();
        String key = "doc-" + hex(8);
        uploads.put(key, s.id);
        return map("url", FILES + "/f/" + key, "key", key);
    }

    static Object endCreate(Req r) throws Fail {
        Student s = r.user();
        String key = r.need("key", "缺少key");
        if (!Integer.valueOf(s.id).equals(uploads.get(key)) || !key.startsWith("doc-")) throw new Fail("上传凭证无效");
        byte[] bytes = files.get(key);
        if (bytes == null) throw new Fail("文件尚未上传");
        FileRec f = new FileRec();
        f.id = next("file");
        f.studentId = s.id;
        f.fileId = key;
        f.fileName = has(r.s("fileName")) ? r.s("fileName") : key;
        int dot = f.fileName.lastIndexOf('.');
        f.name = dot > 0 ? f.fileName.substring(0, dot) : f.fileName;
        f.extension = dot > 0 ? f.fileName.substring(dot + 1).toLowerCase() : "";
        f.pages = StubFiles.pages(bytes);
        f.createdAt = System.currentTimeMillis();
        fileRecords.put(f.id, f);
        return map("id", f.id, "fileId", f.fileId, "fileName", f.fileName, "name", f.name,
                "extension", f.extension, "pages", f.pages, "size", bytes.length, "createdAt", f.createdAt);
    }

    /** 1027: body is an array of {documentId, fileId, fileName, name}. */
    static Object addStdocs(Req r) throws Fail {
        Student s = r.user();
        JsonArray array = r.json != null && r.json.isJsonArray() ? r.json.getAsJsonArray() : new JsonArray();
        if (r.json != null && r.json.isJsonObject()) array.add(r.json);
        if (array.size() == 0) throw new Fail("没有要添加的文档");
        List<Doc> added = new ArrayList<>();
        for (JsonElement e : array) {
            Req item = new Req(e);
            Integer fileId = parseId(item.s("documentId"));
            FileRec f = fileId == null ? null : fileRecords.get(fileId);
            if (f == null || f.studentId != s.id) throw new Fail("文档不存在");
            Doc d = new Doc();
            d.id = next("doc");
            d.studentId = s.id;
            d.documentId = f.id;
            d.fileId = f.fileId;
            d.fileName = has(item.s("fileName")) ? item.s("fileName") : f.fileName;
            d.name = has(item.s("name")) ? item.s("name") : f.name;
            d.extension = f.extension;
            d.pages = f.pages;
            d.createdAt = d.updatedAt = System.currentTimeMillis();
            added.add(d);
        }
        for (Doc d : added) documents.put(d.id, d);
        return views(added, StubServer::view);
    }

    static Object myDocs(Req r) throws Fail {
        Student s = r.user();
        return page(r, sortDocs(r, documents.values().stream().filter(d -> d.studentId == s.id)), StubServer::view);
    }

    static Object removeDoc(Req r) throws Fail {
        Student s = r.user();
        Integer id = parseId(has(r.item) ? r.item : r.s("id"));
        Doc d = id == null ? null : documents.get(id);
        if (d == null || d.studentId != s.id) throw new Fail("文档不存在或不能删除");
        documents.remove(d.id);
        marks.removeIf(m -> m.studentDocumentId == d.id);
        return true;
    }

    /** 2006: library documents by text (name, file name, tags), category and tag; paged, sortable. */
    static Object listDocs(Req r) throws Fail {
        String text = r.s("text"), tag = r.s("tag");
        Integer category = parseId(r.s("category"));
        String needle = has(text) ? text.trim().toLowerCase() : null;
        return page(r, sortDocs(r, documents.values().stream().filter(d -> d.category != 0)
                .filter(d -> category == null || category == 0 || d.category == category)
                .filter(d -> !has(tag) || d.tags.contains(tag.trim()))
                .filter(d -> needle == null || d.name.toLowerCase().contains(needle)
                        || d.fileName.toLowerCase().contains(needle)
                        || d.tags.stream().anyMatch(t -> t.toLowerCase().contains(needle)))), StubServer::view);
    }

    /** 2005: {"category1":[...],...,"category4":[...]}, most read first, six each. */
    static Object indexDocs(Req r) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int c = 1; c <= 4; c++) {
            int category = c;
            body.put("category" + c, views(documents.values().stream().filter(d -> d.category == category)
                    .sorted(Comparator.comparingInt((Doc d) -> d.readCount).reversed()).limit(6)
                    .collect(Collectors.toList()), StubServer::view));
        }
        return body;
    }

    /** 2003: tags of the library documents, ranked by the reads of the documents carrying them. */
    static Object hotTags(Req r) {
        Map<String, Integer> score = new LinkedHashMap<>();
        for (Doc d : documents.values()) {
            if (d.category != 0) for (String t : d.tags) score.merge(t, d.readCount + 1, Integer::sum);
        }
        List<Object> list = new ArrayList<>();
        score.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(8)
                .forEach(e -> list.add(map("id", list.size() + 1, "name", e.getKey(), "score", e.getValue())));
        return list;
    }

    /** 2009: a URL of the document as a PDF; counts a read. */
    static Object previewUrl(Req r) throws Fail {
        Doc d = readableDoc(d0 -> d0.studentId == 0 ? null : r.user(), has(r.item) ? r.item : r.s("id"));
        d.readCount++;
        return FILES + "/preview/" + d.id + ".pdf";
    }

    static Object listComments(Req r) throws Fail {
        Integer docId = parseId(has(r.item) ? r.item : r.s("studentDocumentId"));
        if (docId == null || !documents.containsKey(docId)) throw new Fail("文档不存在");
        return page(r, comments.stream().filter(c -> c.studentDocumentId == docId)
                .sorted(Comparator.comparingLong((Comment c) -> c.createdAt).thenComparingInt(c -> c.id).reversed())
                .collect(Collectors.toList()), StubServer::view);
    }

    static Object addComment(Req r) throws Fail {
        Student s = r.user();
        Doc d = readableDoc(s, r.s("studentDocumentId"));
        String content = r.s("content") == null ? "" : r.s("content").trim();
        if (content.isEmpty()) throw new Fail("无法提交空评论");
        Comment c = new Comment();
        c.id = next("comment");
        c.studentId = s.id;
        c.studentDocumentId = d.id;
        c.content = content;
        c.createdAt = System.currentTimeMillis();
        comments.add(c);
        return view(c);
    }

    interface UserFor { Student get(Doc d) throws Fail; }

    private static Doc readableDoc(Student s, String id) throws Fail {
        return readableDoc(d -> s, id);
    }

    /** A library document, or one of the user's own. */
    private static Doc readableDoc(UserFor user, String id) throws Fail {
        Integer docId = parseId(id);
        Doc d = docId == null ? null : documents.get(docId);
        if (d == null) throw new Fail("文档不存在");
        if (d.studentId != 0 && user.get(d).id != d.studentId) throw new Fail("文档不存在");
        return d;
    }

    /** sortField "name" sorts by name (ASC unless sort=DESC); otherwise newest first (ASC reverses). */
    private static List<Doc> sortDocs(Req r, Stream<Doc> docs) {
        boolean byName = "name".equals(r.s("sortField"));
        String sort = r.s("sort") == null ? "" : r.s("sort").toUpperCase();
        Comparator<Doc> order = byName ? Comparator.comparing((Doc d) -> d.name).thenComparingInt(d -> d.id)
                : Comparator.comparingLong((Doc d) -> d.createdAt).thenComparingInt(d -> d.id).reversed();
        if (byName ? "DESC".equals(sort) : "ASC".equals(sort)) order = order.reversed();
        return docs.sorted(order).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ views (JSON shapes)

    static Map<String, Object> view(School s) { return map("id", s.id, "name", s.name, "spell", s.spell); }

    static Map<String, Object> view(Major m) { return map("id", m.id, "name", m.name); }

    static Map<String, Object> view(Building b) {
        return map("id", b.id, "name", b.name, "actived", b.actived, "schoolId", b.schoolId,
                "printshopId", b.printshopId, "grade", "", "major", "", "createdAt", b.createdAt, "updatedAt", b.createdAt);
    }

    /** The user object; an unset school, major group or building is null. */
    static Map<String, Object> view(Student s) {
        Map<String, Object> school = s.schoolId == null ? null : view(schools.get(s.schoolId));
        return map("id", s.id, "cellphone", s.cellphone, "nickName", s.nickName, "avatar", s.avatar,
                "startYear", s.startYear, "room", s.room, "school", school,
                "majorGroup", s.majorGroupId == null ? null : view(majors.get(s.majorGroupId)),
                "building", s.buildingId == null ? null : view(buildings.get(s.buildingId)),
                "createdAt", s.createdAt, "updatedAt", s.updatedAt);
    }

    static Map<String, Object> view(Doc d) {
        return map("id", d.id, "name", d.name, "fileName", d.fileName, "extension", d.extension,
                "thumbnailUrl", FILES + "/f/thumb-" + d.category + ".png", "readCount", d.readCount,
                "averageScore", d.averageScore, "category", d.category, "tags", String.join(",", d.tags),
                "pages", d.pages, "studentId", d.studentId, "documentId", d.documentId,
                "createdAt", d.createdAt, "updatedAt", d.updatedAt);
    }

    static Map<String, Object> view(Task t) {
        return map("id", String.valueOf(t.id), "studentDocumentId", t.studentDocumentId, "fileName", t.fileName,
                "name", t.name, "pages", t.pages, "copies", t.copies, "bothside", t.bothside, "handouts", t.handouts,
                "price", price(t.pages, t.copies, t.bothside, t.handouts), "createdAt", t.createdAt);
    }

    static Map<String, Object> view(Order o) {
        Building b = buildings.get(o.buildingId);
        return map("id", o.id, "price", String.valueOf(o.price), "actualPrice", String.valueOf(o.actualPrice),
                "state", o.state, "printTasks", views(o.tasks, StubServer::view), "deliveryBuildingId", o.buildingId,
                "deliveryBuildingName", b == null ? "" : b.name, "deliveryRoom", o.deliveryRoom,
                "deliveryNote", o.deliveryNote, "deliveryTime", o.deliveryTime, "printShopId", o.printShopId,
                "discountId", o.discountId, "createdAt", o.createdAt, "updatedAt", o.updatedAt);
    }

    static Map<String, Object> view(Mark m) {
        return map("id", m.id, "studentId", m.studentId, "studentDocumentId", m.studentDocumentId, "createdAt", m.createdAt);
    }

    static Map<String, Object> view(Comment c) {
        Student s = students.get(c.studentId);
        return map("id", c.id, "studentDocumentId", c.studentDocumentId, "studentId", c.studentId,
                "studentNickName", s == null ? "" : s.nickName, "studentAvatar", s == null || s.avatar == null ? "" : s.avatar,
                "content", c.content, "actived", 1, "reviewState", 1, "createdAt", c.createdAt, "updatedAt", c.createdAt,
                "parentId", "", "replyId", "", "replyNickName", "", "replyStudentId", "");
    }

    static Map<String, Object> view(Discount d) {
        return map("id", d.id, "name", d.name, "rate", d.rate, "minus", d.minus, "minPrice", d.minPrice);
    }

    static Map<String, Object> view(Banner b) {
        return map("id", b.id, "type", b.type, "title", b.title, "picUrl", b.picUrl, "extra", map("url", b.url));
    }

    interface View<T> { Map<String, Object> of(T t); }

    static <T> List<Object> views(Collection<T> items, View<T> view) {
        List<Object> list = new ArrayList<>();
        for (T t : items) list.add(view.of(t));
        return list;
    }

    /** {"totalCount","totalPageCount","page","pageSize","data"} from the "page" and "pageSize" parameters. */
    static <T> Map<String, Object> page(Req r, List<T> all, View<T> view) {
        int size = Math.max(1, Math.min(5000, r.i("pageSize", 10))), page = Math.max(1, r.i("page", 1));
        int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), from + size);
        return map("totalCount", all.size(), "totalPageCount", (all.size() + size - 1) / size,
                "page", page, "pageSize", size, "data", views(all.subList(from, to), view));
    }

    // ------------------------------------------------------------------ HTTP

    static class Req {
        String method, item, token;
        final Map<String, String> q = new HashMap<>();
        JsonElement json;

        Req(JsonElement json) { this.json = json; }

        String s(String key) {
            JsonElement e = obj(key);
            if (e != null) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            return q.get(key);
        }

        JsonElement obj(String key) {
            if (json == null || !json.isJsonObject()) return null;
            JsonElement e = json.getAsJsonObject().get(key);
            return e == null || e.isJsonNull() ? null : e;
        }

        String need(String key, String error) throws Fail {
            String v = s(key);
            if (blank(v)) throw new Fail(error);
            return v;
        }

        int i(String key, int def) {
            Integer v = parseId(s(key));
            return v == null ? def : v;
        }

        /** An id parameter; null when left out, empty or "null". */
        Integer id(String key) throws Fail {
            String v = s(key);
            if (!has(v)) return null;
            Integer id = parseId(v);
            if (id == null) throw new Fail(key + "不正确");
            return id;
        }

        /** The student of the "token" header (or token parameter). */
        Student user() throws Fail {
            if (blank(token)) throw new Fail("请先登录");
            Integer id = tokens.get(token);
            if (id == null || !students.containsKey(id)) throw new Fail("登录已失效，请重新登录");
            return students.get(id);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            int port = ex.getLocalAddress().getPort();
            String path = ex.getRequestURI().getRawPath();
            byte[] in = readAll(ex.getRequestBody());
            if (port == LIB && (path.startsWith("/f/") || path.startsWith("/preview/"))) {
                serveFile(ex, path, in);
                return;
            }
            Req r = new Req(null);
            r.method = ex.getRequestMethod();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    r.q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            try {
                r.json = in.length == 0 ? null : JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                r.json = null;
            }
            r.token = ex.getRequestHeaders().getFirst("token");
            if (blank(r.token)) r.token = r.s("token");
            Action action = routes.get(port + path);
            int cut = path.lastIndexOf('/');
            if (action == null && cut > 0) {
                action = routes.get(port + path.substring(0, cut));
                r.item = decode(path.substring(cut + 1));
            }
            Map<String, Object> reply;
            int status = 200;
            if (action == null) {
                status = 404;
                reply = error("没有这个地址: " + path);
            } else {
                synchronized (StubServer.class) {
                    try {
                        reply = map("result", 1, "body", action.run(r));
                    } catch (Fail f) {
                        reply = error(f.getMessage());
                    }
                }
            }
            String out = gson.toJson(reply);
            if (verbose) System.out.println(r.method + " :" + port + path + (query == null ? "" : "?" + query) + " -> " + out);
            send(ex, status, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(error("服务器出错: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** GET /f/{key} and /preview/{docId}.pdf; PUT (or POST) /f/{key} for keys handed out by 1010 and 2007. */
    static void serveFile(HttpExchange ex, String path, byte[] in) throws IOException {
        String method = ex.getRequestMethod();
        byte[] out;
        synchronized (StubServer.class) {
            if (path.startsWith("/f/")) {
                String key = decode(path.substring(3));
                if (method.equals("PUT") || method.equals("POST")) {
                    if (!uploads.containsKey(key)) {
                        send(ex, 404, "text/plain", "no such upload key".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    files.put(key, in);
                    byte[] reply = gson.toJson(map("result", 1, "body", map("key", key, "size", in.length))).getBytes(StandardCharsets.UTF_8);
                    send(ex, 200, "application/json; charset=utf-8", reply);
                    return;
                }
                out = files.get(key);
            } else {
                Matcher m = Pattern.compile("/preview/(\\d+)\\.pdf").matcher(path);
                Doc d = m.matches() ? documents.get(Integer.valueOf(m.group(1))) : null;
                byte[] bytes = d == null ? null : files.get(d.fileId);
                // the document's own bytes when they are a PDF, else a PDF made from its name and pages
                out = d == null ? null : StubFiles.isPdf(bytes) ? bytes
                        : StubFiles.pdf("Document " + d.id + " " + d.fileName, Math.max(1, d.pages));
            }
        }
        if (out == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = StubFiles.isPdf(out) ? "application/pdf" : StubFiles.isPng(out) ? "image/png" : "application/octet-stream";
            send(ex, 200, type, method.equals("HEAD") ? new byte[0] : out);
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(data);
        }
    }

    // ------------------------------------------------------------------ helpers

    static Map<String, Object> error(String description) {
        return map("result", 0, "body", map("errorDescription", description));
    }

    /** An ordered map from key, value pairs; null values are left out of the JSON by Gson. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static synchronized int next(String kind) {
        return seq.merge(kind, 1, Integer::sum);
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static boolean has(String s) { return !blank(s) && !"null".equals(s.trim()); }

    static Integer parseId(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ seed helpers

    private static void libDoc(String name, int category, int pages, int reads, long createdAt, String... tags) {
        Doc d = new Doc();
        d.id = next("doc");
        d.category = category;
        d.name = name;
        d.fileName = name + ".pdf";
        d.extension = "pdf";
        d.fileId = "lib-" + d.id + ".pdf";
        files.put(d.fileId, StubFiles.pdf("Library document " + d.id, pages));
        d.pages = StubFiles.pages(files.get(d.fileId));
        d.readCount = reads;
        d.averageScore = 3 + d.id % 3;
        d.tags.addAll(Arrays.asList(tags));
        d.createdAt = d.updatedAt = createdAt;
        documents.put(d.id, d);
    }

}
