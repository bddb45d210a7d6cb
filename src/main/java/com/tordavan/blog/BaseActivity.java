/*
 * Base screen that gives each subclass an HTTP client it can share, a gesture detector fed by
 * touch events, and a flag stored in private preferences. onCreate builds all three. The client is
 * released in onDestroy and onLowMemory, and getHttpClient builds a new one lazily when it is next
 * asked for. Each resume registers the activity in MessageUtil.activities. The load and dialog
 * callbacks are empty hooks for subclasses to override.
 */
package com.tordavan.blog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.listener.LoadListener;
import com.tordavan.blog.view.GestureListener;
import com.tordavan.blog.view.OnDialogClickListener;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 统一处理客户端事件
 */
public abstract class BaseActivity extends android.support.v4.app.FragmentActivity implements
        View.OnTouchListener,
        LoadListener,
        OnDialogClickListener {

    /**
     * Opened in onCreate from the "GuideState" file, so saveExecutionState and isExecution both
     * need onCreate to have run first.
     */
    private SharedPreferences preferences;

    /**
     * 触屏监听器
     */
    private GestureDetector gestureDetector;

    /**
     * Http请求
     */
    private HttpClient httpClient;

    /**
     * 创建HttpClient对象
     */
    private HttpClient createHttpClient() {

        // The connection manager built below is thread-safe, so one client can serve requests
        // started from several threads.
        BasicHttpParams params = new BasicHttpParams();

        // 设置一些基本参数
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Bodies with no declared charset use ISO-8859-1, and expect-continue makes the client
        // wait for the server's go-ahead before it sends a request body.
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);

        // 超时设置
        /* 连接超时 */
        HttpConnectionParams.setConnectionTimeout(params, 20000);

        /* 请求超时 */
        HttpConnectionParams.setSoTimeout(params, 20000);

        /* 缓冲区大小 */
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // 设置我们的HttpClient支持HTTP和HTTPS两种模式
        SchemeRegistry schReg = new SchemeRegistry();
        // Only these two schemes are registered, each on its default port: 80 for plain HTTP, and
        // 443 for HTTPS through the default SSL socket factory.
        schReg.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        // 使用线程安全的连接管理来创建HttpClient
        ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);

        return new DefaultHttpClient(conMgr, params);
    }

    /**
     * 关闭Http访问
     */
    private void shutdownConnections() {
        // getHttpClient creates a new client for the requests made after this.
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            // Closes the pooled connections; because the field is then set to null, a second call
            // (onLowMemory and later onDestroy) does nothing.
            httpClient.getConnectionManager().shutdown();
        }
        httpClient = null;
    }

    /**
     * Writes the flag under "isExecution" with a synchronous commit, so isExecution reads the new
     * value as soon as this returns.
     */
    protected void saveExecutionState(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        // 是否可执行
        editor.putBoolean("isExecution", value);
        editor.commit();
    }

    /**
     * @return the httpClient
     */
    public HttpClient getHttpClient() {
        // Rebuilds the client after shutdownConnections has dropped it; otherwise this returns the
        // one made in onCreate.
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
        return httpClient;
    }

    protected boolean isExecution() {
        // Reads false until saveExecutionState(true) has been stored in this preferences file.
        return preferences.getBoolean("isExecution", false);
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadEnd() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 注册手势监听器
        GestureListener gestureListener = new GestureListener();
        gestureListener.setActivity(this);
        // The listener holds this activity so gestures can act on it; both onTouch and
        // onTouchEvent feed this one detector.
        gestureDetector = new GestureDetector(this, gestureListener);

        // 创建HttpClient
        httpClient = createHttpClient();

        preferences = getSharedPreferences("GuideState", MODE_PRIVATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the client's connections when the screen goes away.
        shutdownConnections();
    }

    @Override
    public void onDialogClick(View v) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Drops the client under memory pressure; the next getHttpClient call builds a fresh one.
        shutdownConnections();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the activity is added to MessageUtil.activities each time it
        // comes to the front.
        super.onResume();

        /* 保存上下文 */
        MessageUtil.activities.add(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's result, so the touch counts as handled only when the gesture
        // listener consumed it.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
