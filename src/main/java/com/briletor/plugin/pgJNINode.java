/*
 * Wraps one native engine instance, identified by the integer handle pgJNI.InstNew returns, behind
 * Java methods that forward to pgJNI. Callers fill the public connection fields, then call Start,
 * which copies them into the instance before starting it. The other methods send objects,
 * messages, windows and string operations to the same instance. Every instance method first checks
 * the handle, so after Delete or finalize, or if InstNew gave 0, calls do nothing and return a
 * fixed default.
 */
package com.briletor.plugin;

public class pgJNINode {

    // ================================================================================
    // 变量定义

    /** 控制节点 */
    public String Control;
    /** 节点类型 */
    public String Class;
    /** 服务器地址 */
    public String Server;
    /** 本地地址 */
    public String Local;
    /** 中继地址 */
    public String Relay;
    /** 目标节点 */
    public String Node;
    /** 节点过程上下文 */
    public Object NodeProc;

    /**
     * Native instance handle, where 0 means no instance. Delete and finalize both set it to 0
     * after freeing, so the instance is freed at most once.
     */
    private int m_uInst;

    // ================================================================================
    // 构造/析构过程

    /** 构造过程 */
    public pgJNINode() {
        // Fields start as empty strings so Start passes strings, not null, unless a caller assigns
        // null.
        Control = "";
        Class = "";
        Server = "";
        Local = "";
        Relay = "";
        Node = "";
        NodeProc = null;
        // The native instance lives as long as this object, released by Delete or, failing that,
        // by finalize.
        m_uInst = pgJNI.InstNew();
    }

    // ================================================================================
    // 接口函数

    /** 清理所有实例 */
    public static void Clean() {
        // Needs no instance handle, so it can be called without a pgJNINode.
        pgJNI.Clean();
    }

    /** 初始化引擎模块 */
    public static int Initialize(Object bctx) {
        // Like Clean it is static; it forwards the caller's context object unchanged and returns
        // the native result as is.
        return pgJNI.Initialize(bctx);
    }

    /** 中断操作 */
    public void Break() {
        if (m_uInst != 0) {
            pgJNI.Break(m_uInst);
        }
    }

    /** 删除实例 */
    public void Delete() {
        if (m_uInst != 0) {
            pgJNI.InstDelete(m_uInst);
            // Zeroing the handle turns every later call, including finalize, into a no-op that
            // returns the default.
            m_uInst = 0;
        }
    }

    /** 添加对象，实例无效时返回0 */
    public int ObjectAdd(String objName, String objClass, String objGroup, int uFlagPub) {
        if (m_uInst != 0) {
            return pgJNI.ObjectAdd(m_uInst, objName, objClass, objGroup, uFlagPub);
        }
        return 0;
    }

    /** 删除对象 */
    public void ObjectDelete(String objName) {
        if (m_uInst != 0) {
            pgJNI.ObjectDelete(m_uInst, objName);
        }
    }

    /** 枚举对象 */
    public String ObjectEnum(String objName, String objDefCls) {
        if (m_uInst != 0) {
            return pgJNI.ObjectEnum(m_uInst, objName, objDefCls);
        }
        return "";
    }

    /** 返回扩展请求状态，实例无效时返回1 */
    public int ObjectExtReply(String objName, int uStat, String pResultData, int uResultLen) {
        if (m_uInst != 0) {
            return pgJNI.ObjectExtReply(m_uInst, objName, uStat, pResultData, uResultLen);
        }
        // Unlike most methods here, this and ObjectRequest return 1, not 0, when there is no
        // instance.
        return 1;
    }

    /** 获取对象类 */
    public String ObjectGetClass(String objName) {
        if (m_uInst != 0) {
            return pgJNI.ObjectGetClass(m_uInst, objName);
        }
        return "";
    }

    /** 获取对象所属组 */
    public String ObjectGetGroup(String objName) {
        if (m_uInst != 0) {
            return pgJNI.ObjectGetGroup(m_uInst, objName);
        }
        return "";
    }

    /** 对象操作请求，实例无效时返回1 */
    public int ObjectRequest(String objName, int uCode, String szPar, String szUser) {
        if (m_uInst != 0) {
            return pgJNI.ObjectRequest(m_uInst, objName, uCode, szPar, szUser);
        }
        return 1;
    }

    /** 设置对象所属组 */
    public int ObjectSetGroup(String objName, String objGroup) {
        if (m_uInst != 0) {
            return pgJNI.ObjectSetGroup(m_uInst, objName, objGroup);
        }
        return 0;
    }

    /** 同步对象 */
    public int ObjectSync(String objName, String objNode, int uFlag) {
        if (m_uInst != 0) {
            return pgJNI.ObjectSync(m_uInst, objName, objNode, uFlag);
        }
        return 0;
    }

    /** 投递消息到消息循环 */
    public int PostMessage(String utilCmd) {
        if (m_uInst != 0) {
            return pgJNI.PostMessage(m_uInst, utilCmd);
        }
        return 0;
    }

    /** 单个消息循环处理 */
    public int PumpMessage(int uTimeo) {
        // uTimeo goes to the native pump unchanged; with no instance this returns 0 without
        // waiting.
        if (m_uInst != 0) {
            return pgJNI.PumpMessage(m_uInst, uTimeo);
        }
        return 0;
    }

    /** 终止消息循环过程处理 */
    public void Quit() {
        if (m_uInst != 0) {
            pgJNI.Quit(m_uInst);
        }
    }

    /** 根据参数设置启动节点 */
    public int Start(int uFlag) {
        // The six string fields and NodeProc are read only here, in this order, right before
        // pgJNI.Start, so changes made after Start reach the native side only on the next Start.
        if (m_uInst != 0) {
            pgJNI.SetControl(m_uInst, Control);
            pgJNI.SetClass(m_uInst, Class);
            pgJNI.SetServer(m_uInst, Server);
            pgJNI.SetLocal(m_uInst, Local);
            pgJNI.SetRelay(m_uInst, Relay);
            pgJNI.SetNode(m_uInst, Node);
            pgJNI.SetProc(m_uInst, NodeProc);
            return pgJNI.Start(m_uInst, uFlag);
        }
        return 0;
    }

    /** 停止节点 */
    public void Stop() {
        if (m_uInst != 0) {
            pgJNI.Stop(m_uInst);
        }
    }

    /** 删除窗口 */
    public void WndDelete() {
        if (m_uInst != 0) {
            pgJNI.WndDelete(m_uInst);
        }
    }

    /** 创建窗口，实例无效时返回null */
    public Object WndNew(int iLeft, int iTop, int iWidth, int iHeight) {
        if (m_uInst != 0) {
            return pgJNI.WndNew(m_uInst, iLeft, iTop, iWidth, iHeight);
        }
        // Returns null with no instance, where the string methods return an empty string.
        return null;
    }

    /** 设置窗口参数 */
    public int WndSetParam(int iLeft, int iTop, int iWidth, int iHeight) {
        if (m_uInst != 0) {
            return pgJNI.WndSetParam(m_uInst, iLeft, iTop, iWidth, iHeight);
        }
        return 0;
    }

    /** 析构过程 */
    @Override
    public void finalize() {
        // Runs when the garbage collector finalizes the object, as a fallback for callers that
        // never called Delete; a handle already zeroed by Delete is skipped.
        if (m_uInst != 0) {
            pgJNI.InstDelete(m_uInst);
            m_uInst = 0;
        }
    }

    /**
     * The oml methods below pass their strings with the handle to native code unchanged and return
     * an empty string when there is no instance.
     */
    public String omlDecode(String omml) {
        if (m_uInst != 0) {
            return pgJNI.omlDecode(m_uInst, omml);
        }
        return "";
    }

    /**
     * div and index go to the native call as given; this class does no range check on them.
     */
    public String omlDeleteEle(String omml, String path, int div, int index) {
        if (m_uInst != 0) {
            return pgJNI.omlDeleteEle(m_uInst, omml, path, div, index);
        }
        return "";
    }

    public String omlEncode(String from) {
        if (m_uInst != 0) {
            return pgJNI.omlEncode(m_uInst, from);
        }
        return "";
    }

    public String omlGetClass(String omml, String path) {
        if (m_uInst != 0) {
            return pgJNI.omlGetClass(m_uInst, omml, path);
        }
        return "";
    }

    public String omlGetContent(String omml, String path) {
        if (m_uInst != 0) {
            return pgJNI.omlGetContent(m_uInst, omml, path);
        }
        return "";
    }

    public String omlGetEle(String omml, String path, int div, int index) {
        if (m_uInst != 0) {
            return pgJNI.omlGetEle(m_uInst, omml, path, div, index);
        }
        return "";
    }

    public String omlGetName(String omml, String path) {
        if (m_uInst != 0) {
            return pgJNI.omlGetName(m_uInst, omml, path);
        }
        return "";
    }

    public String omlInsertEle(String omml, String path, int index, String name, String class_, String content) {
        if (m_uInst != 0) {
            return pgJNI.omlInsertEle(m_uInst, omml, path, index, name, class_, content);
        }
        return "";
    }

    public String omlNewEle(String ele, String name, String class_) {
        if (m_uInst != 0) {
            return pgJNI.omlNewEle(m_uInst, ele, name, class_);
        }
        return "";
    }

    public String omlSetClass(String omml, String path, String class_) {
        if (m_uInst != 0) {
            return pgJNI.omlSetClass(m_uInst, omml, path, class_);
        }
        return "";
    }

    public String omlSetContent(String omml, String path, String content) {
        if (m_uInst != 0) {
            return pgJNI.omlSetContent(m_uInst, omml, path, content);
        }
        return "";
    }

    public String omlSetName(String omml, String path, String name) {
        if (m_uInst != 0) {
            return pgJNI.omlSetName(m_uInst, omml, path, name);
        }
        return "";
    }

    /**
     * Like the oml methods, returns an empty string without an instance, so an empty result alone
     * does not show whether the call reached native code.
     */
    public String utilCmd(String utilCmd, String utilArg) {
        if (m_uInst != 0) {
            return pgJNI.utilCmd(m_uInst, utilCmd, utilArg);
        }
        return "";
    }

    /**
     * Takes nothing besides the handle and returns the native string as is.
     */
    public String utilGetWndRect() {
        if (m_uInst != 0) {
            return pgJNI.utilGetWndRect(m_uInst);
        }
        return "";
    }
};
