// Stand-in for the vendor SDK's native engine (libpgJNI, not to be had): a plain in-memory engine with
// the calls that pgJNINode makes. Nodes live under nonzero handles; a node keeps its settings, its
// objects (name, class, group), a message queue and a window rectangle.
//
// Element text ("OML") as this stand-in reads and writes it: an element is (Name){Content} or, with a
// class, (Name:Class){Content}; content is text and/or further elements. A path names an element by
// the names from the top joined with dots, e.g. "Video.Size"; the empty path is the top level. A
// backslash makes the next character plain text: omlEncode puts one before each of \ ( ) { } and
// omlDecode takes them out.
package com.briletor.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class pgJNI {
    /** Answer of ObjectRequest and ObjectExtReply for an unknown object. */
    public static final int ERR_NO_OBJECT = 6;
    public static final String VERSION = "1.0";

    private static final class Obj {
        String cls;
        String group;

        Obj(String cls, String group) {
            this.cls = cls;
            this.group = group;
        }
    }

    /** One node of the engine. */
    public static final class Node {
        public String control = "", cls = "", server = "", local = "", relay = "", node = "";
        public Object proc;
        public boolean started;
        final Map<String, Obj> objects = new LinkedHashMap<>();
        final List<String> messages = new ArrayList<>();
        boolean quit;
        boolean brk;
        int[] wnd;
    }

    private static final AtomicInteger nextInst = new AtomicInteger(1);
    public static final Map<Integer, Node> nodes = new ConcurrentHashMap<>();
    public static volatile Object context;

    public static int Initialize(Object bctx) {
        context = bctx;
        return 1;
    }

    public static void Clean() {
        nodes.clear();
    }

    public static int InstNew() {
        int inst = nextInst.getAndIncrement();
        nodes.put(inst, new Node());
        return inst;
    }

    public static void InstDelete(int inst) {
        nodes.remove(inst);
    }

    private static Node node(int inst) {
        Node n = nodes.get(inst);
        return n != null ? n : new Node();
    }

    public static void SetControl(int inst, String v) { node(inst).control = v; }

    public static void SetClass(int inst, String v) { node(inst).cls = v; }

    public static void SetServer(int inst, String v) { node(inst).server = v; }

    public static void SetLocal(int inst, String v) { node(inst).local = v; }

    public static void SetRelay(int inst, String v) { node(inst).relay = v; }

    public static void SetNode(int inst, String v) { node(inst).node = v; }

    public static void SetProc(int inst, Object v) { node(inst).proc = v; }

    /** 1 when the node has a server to start with, else 0. */
    public static int Start(int inst, int flag) {
        Node n = node(inst);
        n.started = n.server != null && !n.server.isEmpty();
        return n.started ? 1 : 0;
    }

    public static void Stop(int inst) {
        node(inst).started = false;
    }

    // objects

    public static synchronized int ObjectAdd(int inst, String name, String cls, String group, int flag) {
        Node n = node(inst);
        if (name == null || name.isEmpty() || n.objects.containsKey(name)) {
            return 0;
        }
        n.objects.put(name, new Obj(cls, group));
        return 1;
    }

    public static synchronized void ObjectDelete(int inst, String name) {
        node(inst).objects.remove(name);
    }

    /** The object after name ("" for the first) of class defCls (any class when empty), or "". */
    public static synchronized String ObjectEnum(int inst, String name, String defCls) {
        boolean past = name == null || name.isEmpty();
        for (Map.Entry<String, Obj> e : node(inst).objects.entrySet()) {
            if (past && (defCls == null || defCls.isEmpty() || defCls.equals(e.getValue().cls))) {
                return e.getKey();
            }
            past |= e.getKey().equals(name);
        }
        return "";
    }

    public static synchronized String ObjectGetClass(int inst, String name) {
        Obj o = node(inst).objects.get(name);
        return o == null ? "" : o.cls;
    }

    public static synchronized String ObjectGetGroup(int inst, String name) {
        Obj o = node(inst).objects.get(name);
        return o == null ? "" : o.group;
    }

    public static synchronized int ObjectSetGroup(int inst, String name, String group) {
        Obj o = node(inst).objects.get(name);
        if (o == null) {
            return 0;
        }
        o.group = group;
        return 1;
    }

    public static synchronized int ObjectSync(int inst, String name, String objNode, int flag) {
        return node(inst).objects.containsKey(name) ? 1 : 0;
    }

    public static synchronized int ObjectRequest(int inst, String name, int code, String par, String user) {
        return node(inst).objects.containsKey(name) ? 0 : ERR_NO_OBJECT;
    }

    public static synchronized int ObjectExtReply(int inst, String name, int stat, String data, int len) {
        return node(inst).objects.containsKey(name) ? 0 : ERR_NO_OBJECT;
    }

    // messages

    public static int PostMessage(int inst, String cmd) {
        Node n = node(inst);
        synchronized (n) {
            n.messages.add(cmd);
            n.notifyAll();
        }
        return 1;
    }

    /** Takes one message: 1, or 0 when none came within timeo ms, or pumping was ended. */
    public static int PumpMessage(int inst, int timeo) {
        Node n = node(inst);
        synchronized (n) {
            long end = System.currentTimeMillis() + timeo;
            try {
                while (n.messages.isEmpty() && !n.quit && !n.brk && System.currentTimeMillis() < end) {
                    n.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean ended = n.quit || n.brk;
            n.brk = false;
            if (ended || n.messages.isEmpty()) {
                return 0;
            }
            n.messages.remove(0);
            return 1;
        }
    }

    public static void Quit(int inst) {
        Node n = node(inst);
        synchronized (n) {
            n.quit = true;
            n.notifyAll();
        }
    }

    public static void Break(int inst) {
        Node n = node(inst);
        synchronized (n) {
            n.brk = true;
            n.notifyAll();
        }
    }

    // window

    public static Object WndNew(int inst, int left, int top, int width, int height) {
        node(inst).wnd = new int[] {left, top, width, height};
        return node(inst).wnd;
    }

    public static int WndSetParam(int inst, int left, int top, int width, int height) {
        Node n = node(inst);
        if (n.wnd == null) {
            return 0;
        }
        n.wnd = new int[] {left, top, width, height};
        return 1;
    }

    public static void WndDelete(int inst) {
        node(inst).wnd = null;
    }

    public static String utilGetWndRect(int inst) {
        int[] r = node(inst).wnd;
        return r == null ? "" : "(Left){" + r[0] + "}(Top){" + r[1] + "}(Width){" + r[2] + "}(Height){" + r[3] + "}";
    }

    /** Known commands: "Version", "Server" (the node's server); "" for others. */
    public static String utilCmd(int inst, String cmd, String arg) {
        if ("Version".equals(cmd)) {
            return VERSION;
        }
        return "Server".equals(cmd) ? node(inst).server : "";
    }

    // element text

    private static final class Ele {
        String name;
        String cls;
        int start, end, cstart, cend;
    }

    /** The first unescaped ch in s[from, to), or -1. */
    private static int scan(String s, int from, int to, char ch) {
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == ch) {
                return i;
            }
        }
        return -1;
    }

    /** The '}' that closes the '{' at open, or -1. */
    private static int closing(String s, int open, int to) {
        int depth = 0;
        for (int i = open; i < to; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static List<Ele> parse(String s, int from, int to) {
        List<Ele> list = new ArrayList<>();
        int i = scan(s, from, to, '(');
        while (i >= 0) {
            int close = scan(s, i + 1, to, ')');
            if (close < 0 || close + 1 >= to || s.charAt(close + 1) != '{') {
                break;
            }
            int cend = closing(s, close + 1, to);
            if (cend < 0) {
                break;
            }
            Ele e = new Ele();
            String header = s.substring(i + 1, close);
            int colon = scan(header, 0, header.length(), ':');
            e.name = colon < 0 ? header : header.substring(0, colon);
            e.cls = colon < 0 ? "" : header.substring(colon + 1);
            e.start = i;
            e.cstart = close + 2;
            e.cend = cend;
            e.end = cend + 1;
            list.add(e);
            i = scan(s, e.end, to, '(');
        }
        return list;
    }

    private static Ele find(String s, String path) {
        if (s == null || path == null || path.isEmpty()) {
            return null;
        }
        int from = 0, to = s.length();
        Ele found = null;
        for (String name : path.split("\\.")) {
            found = null;
            for (Ele e : parse(s, from, to)) {
                if (e.name.equals(name)) {
                    found = e;
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            from = found.cstart;
            to = found.cend;
        }
        return found;
    }

    /** The elements inside path (the top level for ""), or null when path is not there. */
    private static List<Ele> children(String s, String path) {
        if (path == null || path.isEmpty()) {
            return parse(s, 0, s.length());
        }
        Ele e = find(s, path);
        return e == null ? null : parse(s, e.cstart, e.cend);
    }

    private static String element(String name, String cls, String content) {
        return "(" + name + (cls == null || cls.isEmpty() ? "" : ":" + cls) + "){" + content + "}";
    }

    public static String omlEncode(int inst, String from) {
        return from.replaceAll("([\\\\(){}])", "\\\\$1");
    }

    public static String omlDecode(int inst, String omml) {
        return omml.replaceAll("\\\\(.)", "$1");
    }

    public static String omlGetName(int inst, String omml, String path) {
        Ele e = find(omml, path);
        return e == null ? "" : e.name;
    }

    public static String omlGetClass(int inst, String omml, String path) {
        Ele e = find(omml, path);
        return e == null ? "" : e.cls;
    }

    public static String omlGetContent(int inst, String omml, String path) {
        Ele e = find(omml, path);
        return e == null ? "" : omml.substring(e.cstart, e.cend);
    }

    public static String omlSetContent(int inst, String omml, String path, String content) {
        Ele e = find(omml, path);
        return e == null ? omml : omml.substring(0, e.cstart) + content + omml.substring(e.cend);
    }

    public static String omlSetName(int inst, String omml, String path, String name) {
        Ele e = find(omml, path);
        return e == null ? omml : omml.substring(0, e.start) + element(name, e.cls, omml.substring(e.cstart, e.cend)) + omml.substring(e.end);
    }

    public static String omlSetClass(int inst, String omml, String path, String cls) {
        Ele e = find(omml, path);
        return e == null ? omml : omml.substring(0, e.start) + element(e.name, cls, omml.substring(e.cstart, e.cend)) + omml.substring(e.end);
    }

    /** A new element of that name and class with ele as its content. */
    public static String omlNewEle(int inst, String ele, String name, String cls) {
        return element(name, cls, ele);
    }

    /** Where div elements (at least one) inside path, from the index-th on, start and end; or null. */
    private static int[] span(String omml, String path, int div, int index) {
        List<Ele> list = children(omml, path);
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return new int[] {list.get(index).start, list.get(Math.min(list.size(), index + Math.max(div, 1)) - 1).end};
    }

    /** div elements (at least one) inside path, from the index-th on, as text. */
    public static String omlGetEle(int inst, String omml, String path, int div, int index) {
        int[] span = span(omml, path, div, index);
        return span == null ? "" : omml.substring(span[0], span[1]);
    }

    /** The same elements as omlGetEle, taken out. */
    public static String omlDeleteEle(int inst, String omml, String path, int div, int index) {
        int[] span = span(omml, path, div, index);
        return span == null ? omml : omml.substring(0, span[0]) + omml.substring(span[1]);
    }

    /** A new element put inside path before its index-th element, or last when there is none. */
    public static String omlInsertEle(int inst, String omml, String path, int index, String name, String cls, String content) {
        List<Ele> list = children(omml, path);
        if (list == null) {
            return omml;
        }
        int at;
        if (index >= 0 && index < list.size()) {
            at = list.get(index).start;
        } else {
            Ele e = find(omml, path);
            at = e == null ? omml.length() : e.cend;
        }
        return omml.substring(0, at) + element(name, cls, content) + omml.substring(at);
    }
}
