/*
 * Sends one HTTP/1.1 request over a plain TCP Socket and reads the response by hand. The
 * constructor builds the target URL or URLs with URL-encoded query parameters. connect() opens the
 * socket to the first reachable host, or to the shared proxy, and gets the streams. postData()
 * writes the request line, headers and any POST body, parses the status and headers into fields,
 * and follows 301/302 by reconnecting and sending again. One of the readData methods then reads
 * the body, and disconnect() releases everything; errorCode records the stage that failed or the
 * non-200 status.
 */
package com.evteza.libs.net;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One instance carries one request through connect, postData and readData; these methods change
 * shared fields without locking, and only disconnect is synchronized.
 */
public class SocketRequest {
    /**
     * Proxy settings are static, so they apply to every instance; when USING_PROXY is true,
     * connect dials this address instead of the URL host, and postData puts the absolute URL in
     * the request line.
     */
    public static String HTTP_PROXY = "10.96.88.33";
    public static int HTTP_PROXY_PORT = 8888;
    public static volatile boolean USING_PROXY = false;
    private URL url = null;
    /**
     * With the array constructor, url stays null until connect picks the first candidate that
     * accepts a connection.
     */
    private URL[] urls = null;
    private byte[] bytes = null;
    /**
     * 0 means Socket.connect and setSoTimeout wait without limit.
     */
    private int timeout_connect = 0;
    private int read_timeout = 0;
    private String content_type = null;

    private Socket socket = null;
    private InputStream is = null;
    private OutputStream os = null;
    /**
     * Created by getHttpHeader around the socket input stream, so readData returns null or -1
     * until postData has run.
     */
    private DataInputStream dis = null;
    /**
     * Reset to 0 by connect and set from the status line; readData accepts only 200.
     */
    private int response_code = 0;
    /**
     * Reset to 0 before each header parse; readData(boolean) adds chunk sizes to it while reading
     * a chunked body.
     */
    private int content_length = 0;
    private boolean isPost = false;
    
    /**
     * These validators are sent as request headers, and matching response headers overwrite them.
     */
    private String last_modified = null;
    private String etag = null;
    private String if_no_match = null;
    /**
     * Text after "filename=" in Content-Disposition, trimmed but with any quotes kept, e.g.
     * attachment; filename="a.zip" gives "a.zip" in quotes.
     */
    private String fileName = null;
    
    
    /**
     * reqCookie is sent verbatim as the Cookie header; respCookie and redirectUrl keep the space
     * that follows the header colon.
     */
    public String reqCookie = null;
    public String respCookie = null;
    public String redirectUrl = null;
    /**
     * -1 initial or URL build failure, -2 missing host, -3 connect failure, -4 no streams, -5 body
     * shorter than declared, 0 after a full read, or the HTTP status when it is not 200.
     */
    public int errorCode = -1;// 请求出错的错误码

    /**
     * Query pair; an entry whose key or value is null is skipped.
     */
    public static class Param {
        public Param(String k,String v){
            this.key = k;
            this.value =v;
        }
        public String key;
        public String value;
    };

    public SocketRequest(String[] urls, boolean isPost, Param[] params, byte[] bytes,String cookie) {
        // Returning here leaves socket null, so connect does nothing for this instance.
        if (urls == null) {
            return;
        }
        this.urls =new URL[urls.length];
        for(int ii =0;ii<urls.length;ii++){
            StringBuilder sb = new StringBuilder();
            sb.append(urls[ii]);
            if (params != null && params.length > 0) {
                int j = 0;
                for (Param param : params) {
                    if (param == null || param.key == null || param.value == null) {
                        continue;
                    }
                    // j counts only appended pairs, so skipped entries never produce a stray '&'
                    // or a missing '?'.
                    if (j == 0) {
                        sb.append('?');
                    } else {
                        sb.append('&');
                    }
                    j++;
                    sb.append(param.key);
                    sb.append('=');
                    sb.append(URLEncoder.encode(param.value));
                }
            }
            try {
                this.urls[ii] = new URL(sb.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // A malformed entry stays null and construction goes on; connect skips that slot with
            // errorCode -2.
            if (this.urls[ii]==null) {
                errorCode = -1;//当socket接口被调用，url远程主机名字解析出错返回
            }
        }
        this.isPost = isPost;
        this.bytes = bytes;
        this.reqCookie = cookie;
        // Unconnected socket; connect sets the read timeout and connects it.
        this.socket = new Socket();
    }

    /**
     * A null or malformed uri returns before the socket is created, so connect returns at once and
     * isConnect stays false.
     */
    public SocketRequest(String uri, boolean isPost, Param[] params, byte[] bytes,String cookie) {
        if (uri == null) {
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(uri);
        if (params != null && params.length > 0) {
            int j = 0;
            for (Param param : params) {
                if (param == null || param.key == null || param.value == null) {
                    continue;
                }
                if (j == 0) {
                    sb.append('?');
                } else {
                    sb.append('&');
                }
                j++;
                sb.append(param.key);
                sb.append('=');
                sb.append(URLEncoder.encode(param.value));
            }
        }
        try {
            this.url = new URL(sb.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (this.url==null) {
            errorCode = -1;//当socket接口被调用，url远程主机名字解析出错返回
            return;
        }
        this.isPost = isPost;
        this.bytes = bytes;
        this.reqCookie = cookie;
        this.socket = new Socket();
    }
    
    /**
     * The proxy is switched on only when ip is non-null and port is positive; nothing in this
     * class sets USING_PROXY back to false.
     */
    public static void setHttpProxy(String ip,int port) {
        if (ip != null&&port>0) {
            HTTP_PROXY = ip;
            HTTP_PROXY_PORT = port;
            USING_PROXY = true;
        }
    }

    public void setPostBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setContentType(String s) {
        this.content_type = s;
    }
    public String getLastModified(){
    	return last_modified;
    }
    public void setLastModified(String s){
    	this.last_modified = s;
    }
    public void setETAG(String s){
    	this.etag = s;
    }
    public String getETAG(){
    	return etag;
    }
    public String getNoMatch(){
    	return this.if_no_match;
    }
    public void setNoMatch(String s){
    	this.if_no_match = s;
    }

    /**
     * True once connect has both streams; disconnect nulls them.
     */
    public boolean isConnect() {
        return is != null && os != null;
    }
    public int getErrorCode(){
        return this.errorCode;
    }

    /**
     * Values of zero or below are ignored, so the default 0 (no limit) stays in place.
     */
    public void setConnectionTimeOut(int n) {
        if (n > 0) {
            this.timeout_connect = n;
        }
    }

    public void setReadTimeOut(int n) {
        this.read_timeout = n;
    }

    public void connect() {
        // Cleared so that readData refuses to read until postData parses a fresh status line.
        response_code = 0;
        // 参数检查
        if ((url == null && urls==null) || socket == null) {
            return;
        }
        // 设置读取超时
        if (socket != null) {
            try {
                // Applied before connecting so the limit already holds for the header reads in
                // postData and the body reads in readData.
                socket.setSoTimeout(read_timeout);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        //遍历哪个服务器连接上，就连哪个服务器
        if(this.url==null){
            if(this.urls==null){
                return;
            }
            // Candidates are tried in order; the first successful connect becomes url, and the
            // loop stops there.
            for(int i=0;i<this.urls.length;i++){
                String host = urls[i] == null ? null : urls[i].getHost();
                if (host == null) {
                    errorCode = -2;//当socket接口被调用，url远程主机名字解析出错返回
                    continue;
                }
                // A failed connect passes through disconnect, which nulls the socket, so the next
                // candidate needs a fresh Socket.
                if(socket == null){
                    socket = new Socket();
                    try {
                        socket.setSoTimeout(read_timeout);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
                // getPort is -1 when the URL has no explicit port, so 80 is used; this also
                // happens for https URLs, because no TLS is set up here.
                int port = urls[i].getPort();
                if (port <= 0) {
                    port = 80;
                }
                InetSocketAddress isa = new InetSocketAddress(host, port);
                if (USING_PROXY) {
                    isa = new InetSocketAddress(HTTP_PROXY, HTTP_PROXY_PORT);
                }
                // socket连接超时
                try {
                    if(socket!=null)
                        socket.connect(isa, timeout_connect);
                } catch (IOException e) {
                    this.disconnect();
                    errorCode = -3;//当socket接口被调用，url远程主机socket连接出错返回
                    continue;
                }
                // url is set only on success; if every candidate fails, url stays null and
                // postData returns without sending.
                url = urls[i];
                break;
            }
            // socket is null here when the most recent attempt failed and no later candidate
            // created a new one.
            if(this.socket == null){
                errorCode = -3;
                return;
            }
        }else{
            String host = url.getHost();
            if (host == null) {
                errorCode = -2;//当socket接口被调用，url远程主机名字解析出错返回
                return;
            }
            int port = url.getPort();
            if (port <= 0) {
                port = 80;
            }
            InetSocketAddress isa = new InetSocketAddress(host, port);
            if (USING_PROXY) {
                isa = new InetSocketAddress(HTTP_PROXY, HTTP_PROXY_PORT);
            }
            // socket连接超时
            try {
                if(socket!=null)
                    socket.connect(isa, timeout_connect);
            } catch (IOException e) {
                this.disconnect();
                errorCode = -3;//当socket接口被调用，url远程主机socket连接出错返回
                return;
            }
        }

        // Exceptions are caught as a group; a missing stream is reported as -4 below.
        try {
            if (socket != null) {
                is = socket.getInputStream();
            }
            if (socket != null) {
                os = socket.getOutputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (is == null || os == null) {
            errorCode = -4;//当socket接口被调用，url远程主机socket连接后获取输入输出流错误
            return;
        }
    }

    /**
     * Must follow a successful connect; it returns silently when the streams or url are missing.
     */
    public void postData() {
        if (this.socket == null) {
            return;
        }
        if (this.is == null||this.os == null) {
            return;
        }
        if(this.url==null)
            return;
        String host = this.url.getHost();
        String file = this.url.getPath();
        if (file == null||!file.startsWith("/")) {
            file = "/";
        }
        String query = this.url.getQuery();
        if(query == null){
            query = "";
        }else{
            query = "?"+query;
        }

        // 请求头
        try {
            if (!USING_PROXY) {
                if (isPost) {
                    os.write(("POST " + file+query+" HTTP/1.1").getBytes("UTF-8"));
                } else {
                    os.write(("GET " + file+query+" HTTP/1.1").getBytes("UTF-8"));
                }
            } else {
                if (isPost) {
                    os.write(("POST " + url + " HTTP/1.1").getBytes("UTF-8"));
                } else {
                    os.write(("GET " + url + " HTTP/1.1").getBytes("UTF-8"));
                }
            }
            // Each header is written after a leading CRLF, so the final pair of CRLFs ends the
            // last header and adds the blank line.
            os.write(CRLF);
            // The port is put in the Host header only when the URL names one explicitly.
            int port = this.url.getPort();
            if (port <= 0) {
                os.write(("HOST: " + host).getBytes("UTF-8"));
            } else {
                os.write(("HOST: " + host + ":" + port).getBytes("UTF-8"));
            }
            os.write(CRLF);
            // getBytes() without a charset uses the platform default, which matches UTF-8 only for
            // ASCII header text.
            os.write("User-Agent: android-linux;SocketRequest".getBytes());
            if (content_type != null) {
                os.write(CRLF);
                os.write(("Content-Type: " + content_type).getBytes());
            }
            if (last_modified!=null){
                os.write(CRLF);
                os.write(("If-Modified-Since: "+last_modified).getBytes());
            }
            if (etag!=null){
                os.write(CRLF);
                os.write(("ETag: "+etag).getBytes());
            }
            if (if_no_match!=null){
                os.write(CRLF);
                os.write(("If-None-Match: "+if_no_match).getBytes());
            }
            // Content-Length counts the body bytes, 0 when there is none; the header block is
            // flushed before the body is written.
            if (isPost) {
                os.write(CRLF);
                os.write(("Content-Length: " + (bytes == null ? 0 : bytes.length)).getBytes("UTF-8"));
                //Server-Cookie
                if(this.reqCookie!=null&&this.reqCookie.length()>0)
                {
                    os.write(CRLF);
                    os.write(("Cookie: "+this.reqCookie).getBytes("UTF-8"));
                }
                os.write(CRLF);
                os.write(CRLF);
                os.flush();
                if (bytes != null) {
                    os.write(bytes);
                }
                os.flush();
            }else{
                if(this.reqCookie!=null&&this.reqCookie.length()>0)
                {
                    os.write(CRLF);
                    os.write(("Cookie: "+this.reqCookie).getBytes("UTF-8"));
                }
                os.write(CRLF);
                os.write(CRLF);
                os.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 响应头
        try {
            // Sets response_code, content_length, cookie, redirect, validators and fileName, and
            // creates dis for readData.
            getHttpHeader();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 重定向处理

        if(response_code==301||(response_code==302&&this.redirectUrl!=null)){
            disconnect();//断开之前的连接
            this.url = null;// URL置空
            try {//对新接口进行连接
               this.url = new URL(redirectUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Because url is now set, connect takes the single-URL branch with the same timeouts,
            // method, body and cookie, and postData runs again for any further redirect.
            if(this.url!=null){
                this.socket = new Socket();
                connect();
                postData();//递归
            }
        }
    }

    /**
     * Carriage return and line feed.
     */
    private static final byte[] CRLF = new byte[] { 13, 10 };

    /**
     * Reads a body of declared length, or a chunked one when no Content-Length arrived: for chunks
     * "5", "3", "0", content_length grows to 5 and then 8, the buffer is regrown with the first 5
     * bytes copied, and the zero size ends the loop with 8 bytes returned.
     */
    public byte[] readData(boolean bReadChunked) {
        // For example a 404 status is stored as errorCode 404.
        if (response_code != 200) {
            errorCode = response_code;
            return null;
        }
        // 参数检查
        if (dis == null) {
            return null;
        }

        byte[] buf = null;
        int index = 0;
        int chunked = 0;
        int j = 1;

        // j holds the last read result; a read of -1 ends the loop
        while (j > 0) {
            // No length is known yet, so the next line is read as a chunk size; a positive size
            // switches the loop into chunk mode.
            if (content_length <= 0) {
                content_length = 0;
                int cl = chunked();
                if (cl > 0) {
                    content_length = cl;
                    chunked = 1;
                }
            } else if (chunked != 0) {
                int cl = chunked();
                if (cl <= 0) {
                    break;
                }
                content_length += cl;
            }

            if (content_length > index) {
                if (buf == null) {
                    buf = new byte[content_length];
                } else {
                    byte[] ret = new byte[content_length];
                    System.arraycopy(buf, 0, ret, 0, index);
                    buf = ret;
                }
            }

            if (content_length > index) {
                try {
                    while (index < content_length) {
                        int l = content_length - index;
                        // Reads go in pieces of at most 8192 bytes; a -1 ends both this loop and
                        // the outer one through j.
                        if (l > 8192) {
                            l = 8192;
                        }
                        if ((j = this.dis.read(buf, index, l)) > 0) {
                            index += j;
                        } else if (j == -1) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (content_length == index) {// 中间插入了chunked
                // With a known Content-Length, this is the second pass after the buffer filled, so
                // the body is complete.
                if (chunked == 0) {// 之前已经是最后一个chunked
                    break;
                }
            } else {
                break;
            }

        }

        // An empty body leaves buf null and both counts 0, so null comes back with errorCode 0;
        // callers must check errorCode to tell this apart from a failure.
        if (index < content_length) {
            errorCode = -5;
            return null;
        }
        errorCode = 0;
        return buf;
    }

    // Skips blank lines and parses the next chunk size (hex); 0 if none.
    private int chunked() {
        // Returns -1 without a stream; readData(boolean) treats that like 0.
        if (dis == null) {
            return -1;
        }
        String line = null;
        try {
            line = dis.readLine();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        int chunk_size = 0;
        // Blank lines are skipped until a non-empty line or the end of the stream.
        while (null != line) {
            if (!TextUtils.isEmpty(line)) {
                break;
            }
            try {
                line = dis.readLine();
            } catch (Throwable t) {
                t.printStackTrace();
                break;
            }
        }
        if (TextUtils.isEmpty(line)) {
            return chunk_size;
        }
        try {
            // "1a" gives 26; a line such as "1a;x=y" fails to parse and leaves 0, and
            // readData(boolean) then stops as if at the last chunk.
            chunk_size = Integer.parseInt(line, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chunk_size;
    }

    public int getContentLength() {
        return this.content_length;
    }

    public String getDownloadFileName(){
        return this.fileName;
    }

    /**
     * Passes bytes straight from the stream: it does not check content_length or strip chunk-size
     * lines, and returns -1 for a non-200 status, before postData, at end of stream or on an I/O
     * error.
     */
    public int readData(byte[] data, int offset, int size) {
        if (response_code != 200) {
            errorCode = response_code;
            return -1;
        }
        if (dis == null) {
            return -1;
        }
        int ret = -1;
        try {
            ret = dis.read(data, offset, size);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Handles only a declared Content-Length; with no length it returns null with errorCode 0.
     */
    public byte[] readData() {
        if (response_code != 200) {
            errorCode = response_code;
            return null;
        }
        // 参数检查
        if (dis == null) {
            return null;
        }
        byte[] buf = null;
        int index = 0;

        if (content_length > 0) {
            buf = new byte[content_length];
        }

        // Stops at a -1 read; anything short of content_length becomes errorCode -5 below.
        if (content_length > 0) {
            try {
                int j = 1;
                while (index < content_length) {
                    int l = content_length - index;
                    if (l > 8192) {
                        l = 8192;
                    }
                    if ((j = this.dis.read(buf, index, l)) > 0) {
                        index += j;
                    } else if (j == -1) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(index<content_length){
            errorCode = -5;
            return null;
        }
        errorCode = 0;
        return buf;
    }

    /**
     * "Content-Length: 1234" gives 1234, stored in content_length as a side effect; a parse
     * failure leaves the earlier value, which is 0 after the reset in getHttpHeader.
     */
    private int getHttpContentLength(String str) {
        if (str == null) {
            return -1;
        }

        int nIndex = str.indexOf(':');
        if (nIndex < 0) {
            return -1;
        }

        nIndex++;
        if (nIndex >= str.length()) {
            return -1;
        }

        str = str.substring(nIndex);
        if (str == null) {
            return -1;
        }
        str = str.trim();

        try {
            content_length = Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content_length;
    }
    /**
     * Takes everything after the first "filename=" to the end of the line, trimmed, with quotes
     * kept.
     */
    private String getFileName(String str){
        if (str == null) {
            return null;
        }

        int nIndex = str.indexOf("filename=");
        if (nIndex < 0) {
            return null;
        }
        nIndex += "filename=".length();

        if (nIndex >= str.length()) {
            return null;
        }
        str = str.substring(nIndex);
        if (str == null) {
            return null;
        }
        return str.trim();
    }

    /**
     * Returns the trimmed text after the first colon, so later colons, such as those in a time
     * value, stay in the result.
     */
    private String getString(String str){
        if (str == null) {
            return null;
        }

        int nIndex = str.indexOf(':');
        if (nIndex < 0) {
            return null;
        }

        nIndex++;
        if (nIndex >= str.length()) {
            return null;
        }

        str = str.substring(nIndex);
        if (str == null) {
            return null;
        }
        return str.trim();
    }
    public int getResponseCode() {
        return this.response_code;
    }
    public String getResponseCookie() {
        return this.respCookie;
    }
    /**
     * "HTTP/1.1 200 OK" becomes "200 OK" after the first space and is cut at the next space to
     * 200; "HTTP/1.1 200" has no second space and returns -1, so response_code stays 0.
     */
    private int getHttpResponseCode(String str) {
        if (str == null) {
            return -1;
        }
        str = str.trim();
        int nIndex = str.indexOf(' ');
        if (nIndex < 0) {
            return -1;
        }
        nIndex++;
        if (nIndex >= str.length()) {
            return -1;
        }
        str = str.substring(nIndex);
        if (str == null) {
            return -1;
        }
        str = str.trim();

        nIndex = str.indexOf(' ');
        if (nIndex < 0) {
            return -1;
        }
        str = str.substring(0, nIndex);
        try {
            response_code = Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response_code;
    }

    /**
     * Reads lines until a blank one or the end of the stream; names are matched case-sensitively
     * with startsWith, and only the last Set-Cookie line is kept.
     */
    private void getHttpHeader() throws IOException {
        if(is==null){
            return;
        }
        // readLine takes bytes from the stream as it reads, so the body after the blank line is
        // left for readData.
        this.dis = new DataInputStream(is);
        content_length = 0;
        String head_line = dis.readLine();
        if(head_line==null){
            return;
        }
        // The status line also goes through the loop below, but it matches none of the header
        // prefixes.
        getHttpResponseCode(head_line);

        while (head_line != null && !head_line.equals("")) {
            if (head_line.startsWith("Content-Length")) { // 获取内容长度
                getHttpContentLength(head_line);
            } else if (head_line.startsWith("Set-Cookie")) {
                getHttpResponseCookie(head_line);
            } else if (head_line.startsWith("Location")) {
                getRedirectLocation(head_line);
            } else if(head_line.startsWith("Last-Modified:")){
            	String s = getString(head_line);
            	if(s!=null){
            		this.last_modified = s;
            	}
            }else if (head_line.startsWith("ETag:")){
            	String s = getString(head_line);
            	if(s!=null){
            		this.etag = s;
            	}
            }else if (head_line.startsWith("If-None-Match:")){
            	String s = getString(head_line);
            	if(s!=null){
            		this.if_no_match=s;
            	}
            }else if (head_line.startsWith("Content-Disposition:")){
                String s = getFileName(head_line);
                if(s!=null){
                    this.fileName = s;
                }
            }
            head_line = dis.readLine();// 清除其他头部字符串
        }
    }
    private void getRedirectLocation(String str){
        if(str==null){
            return;
        }
        int nIndex = str.indexOf(':');
        if(nIndex<0)
            return;
        nIndex++;
        if (nIndex >= str.length()) {
            return ;
        }
        this.redirectUrl = str.substring(nIndex);
    }
    public String getLocation(){
        return this.redirectUrl;
    }
    /**
     * The raw value after the colon, with its leading space and any attributes such as Path, is
     * kept.
     */
    private void getHttpResponseCookie(String str){
        if(str==null){
            return;
        }
        int nIndex = str.indexOf(':');
        if(nIndex<0)
            return;
        nIndex++;
        if (nIndex >= str.length()) {
            return ;
        }
        this.respCookie = str.substring(nIndex);
    }

    /**
     * Returns null after disconnect, because the socket is nulled there.
     */
    public SocketAddress getLocalSocketAddress() {
        if (this.socket == null) {
            return null;
        }
        return this.socket.getLocalSocketAddress();
    }
    public InetAddress getLocalAddress(){
        if (this.socket == null) {
            return null;
        }
        return this.socket.getLocalAddress();
    }


    /*******************************************************************************
     * 功 能：TCP socket 关闭 </br> 参 数：nothing </br> 返 回 值：nothing </br>
     ******************************************************************************/

    public synchronized void disconnect() {
        // Each resource is closed and nulled, so isConnect becomes false, the read methods return
        // null or -1, and a repeated call finds nothing to close.
        if(is!=null){
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = null;
        }
        if(os!=null){
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            os = null;
        }
        if(dis!=null){
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dis = null;
        }
        // With socket null, a later connect on this instance returns at its first check; the
        // redirect path in postData creates a new Socket before it reconnects.
        if(socket!=null){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
