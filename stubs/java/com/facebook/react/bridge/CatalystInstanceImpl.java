// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime, this class.
//
// The stand-in JS runtime runs bundles written in a line language (one statement a line; blank
// lines and lines starting with "//" are skipped; anything else is a SyntaxError):
//   register <Component> <text>      AppRegistry.registerComponent: the component shows <text>;
//                                    ${NAME} in it is the global NAME or the initial prop NAME
//   view <Component> <ViewManager>   the component also shows a view made by that view manager
//   call <Module>.<method>(<json>)   NativeModules.<Module>.<method>(...): <json> holds the
//                                    arguments without the functions; each Callback parameter
//                                    gets a function and a Promise a then/catch pair, which log
//                                    what they receive
//   on <event> call <Module>.<method>(<json>)   DeviceEventEmitter.addListener(<event>, ...)
//   throw <message>                  throw new Error(<message>)
// What reaches JS (events, callback and promise results, runApplication) goes to getJsLog().
// JS and native module calls run on one bridge thread, as RN runs them off the UI thread.
package com.facebook.react.bridge;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.JavascriptException;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalystInstanceImpl implements CatalystInstance {
    private static final Pattern CALL = Pattern.compile("call\\s+([\\w$]+)\\.([\\w$]+)\\((.*)\\)\\s*;?");
    private static final Pattern GLOBAL = Pattern.compile("\\$\\{([\\w.$]+)\\}");

    private final ReactApplicationContext mReactContext;
    private final NativeModuleCallExceptionHandler mExceptionHandler;
    private final JSBundleLoader mJSBundleLoader;
    private final List<ReactPackage> mPackages;
    private final Map<String, JavaModuleWrapper> mModules = new LinkedHashMap<>();
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    /**
     * React Native runs JS and native module methods on two queue threads, mqt_js and
     * mqt_native_modules. Here both share this one daemon thread, so a native method that blocks
     * also holds up every queued JS task until it returns.
     */
    private final ExecutorService mBridgeThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mqt_js");
        thread.setDaemon(true);
        return thread;
    });

    // JS state
    private final Map<String, String> mGlobals = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> mComponents = new LinkedHashMap<>();
    private final Map<String, List<String>> mComponentViews = new HashMap<>();
    private final Map<String, List<String>> mListeners = new HashMap<>();
    private final Map<Integer, String> mCallbacks = new HashMap<>();
    private final List<String> mJsLog = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mLoadedScripts = Collections.synchronizedList(new ArrayList<>());
    private int mNextCallbackId = 1;
    private int mNextRootTag = 1;
    private volatile boolean mJSBundleHasRun;
    private volatile boolean mDestroyed;

    public CatalystInstanceImpl(ReactApplicationContext reactContext, List<ReactPackage> packages,
                                List<NativeModule> coreModules, NativeModuleCallExceptionHandler exceptionHandler,
                                JSBundleLoader jsBundleLoader) {
        mReactContext = reactContext;
        mPackages = packages;
        mExceptionHandler = exceptionHandler;
        mJSBundleLoader = jsBundleLoader;
        reactContext.initializeWithInstance(this);
        reactContext.setNativeModuleCallExceptionHandler(exceptionHandler);
        for (NativeModule module : coreModules) {
            register(module);
        }
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                register(module);
            }
        }
    }

    private void register(NativeModule module) {
        String name = module.getName();
        JavaModuleWrapper existing = mModules.get(name);
        if (existing != null && !module.canOverrideExistingModule()) {
            throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                    + " tried to override " + existing.getModule().getClass().getSimpleName() + " for module name "
                    + name + ". If this was your intention, set canOverrideExistingModule=true");
        }
        mModules.put(name, new JavaModuleWrapper(this, (BaseJavaModule) module));
    }

    /** Runs initialize() on every module, as the real instance does once the context is set up. */
    public void initialize() {
        // Here the module initialize() calls run at once on the calling thread, and again on each
        // later call. React Native asserts that an instance is initialized only once and runs
        // these calls on its native modules thread.
        for (JavaModuleWrapper wrapper : mModules.values()) {
            wrapper.getModule().initialize();
        }
    }

    @Override
    public void runJSBundle() {
        // React Native asserts that the bundle was not already loaded; this stub lets runJSBundle
        // run again. It also sets the flag as soon as loadScript returns, so if the loader queues
        // the load on the bridge thread, the flag is true before the bundle has been evaluated.
        mJSBundleLoader.loadScript(this);
        mJSBundleHasRun = true;
    }

    @Override
    public boolean hasRunJSBundle() {
        return mJSBundleHasRun;
    }

    /* package */ void loadScriptFromFile(final String fileName, final String sourceURL, boolean loadSynchronously) {
        Runnable load = new Runnable() {
            @Override
            public void run() {
                String source;
                try {
                    source = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    reportJSError(new JavascriptException("Could not open file " + fileName + ": " + e));
                    return;
                }
                evaluate(source, sourceURL);
            }
        };
        if (loadSynchronously) {
            load.run();
        } else {
            mBridgeThread.execute(load);
        }
    }

    @Override
    public void setGlobalVariable(String propName, String jsonValue) {
        mGlobals.put(propName, jsonValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        // React Native's JS module registry keeps one proxy per interface; this stub builds a new
        // proxy on every call.
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return "JSModule " + jsInterface.getSimpleName();
                }
                callFunction(jsInterface.getSimpleName(), method.getName(), Arguments.fromJavaArgs(args));
                return null;
            }
        });
    }

    @Override
    public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
        return findModule(nativeModuleInterface) != null;
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        T module = findModule(nativeModuleInterface);
        if (module == null) {
            throw new IllegalArgumentException("Could not find module " + nativeModuleInterface.getName());
        }
        return module;
    }

    private <T extends NativeModule> T findModule(Class<T> type) {
        for (JavaModuleWrapper wrapper : mModules.values()) {
            if (type.isInstance(wrapper.getModule())) {
                return type.cast(wrapper.getModule());
            }
        }
        return null;
    }

    @Override
    public NativeModule getNativeModule(String moduleName) {
        JavaModuleWrapper wrapper = mModules.get(moduleName);
        return wrapper == null ? null : wrapper.getModule();
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
        List<NativeModule> modules = new ArrayList<>();
        for (JavaModuleWrapper wrapper : mModules.values()) {
            modules.add(wrapper.getModule());
        }
        return modules;
    }

    @Override
    public void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        // Each module's onCatalystInstanceDestroy runs here on the caller's thread, before the
        // bridge thread shuts down. React Native runs these calls on its native modules thread.
        for (JavaModuleWrapper wrapper : mModules.values()) {
            wrapper.getModule().onCatalystInstanceDestroy();
        }
        mBridgeThread.shutdown();
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void invokeCallback(final int callbackID, final WritableNativeArray arguments) {
        runOnJS(new Runnable() {
            @Override
            public void run() {
                String name;
                synchronized (mCallbacks) {
                    name = mCallbacks.remove(callbackID);
                }
                mJsLog.add((name == null ? "callback #" + callbackID : name) + " " + arguments);
            }
        });
    }

    // ---- the stand-in JS side ----

    /** What reached JS so far, one entry a line ("event <name> <json>", "callback <Module>.<method> <json>", ...). */
    public List<String> getJsLog() {
        synchronized (mJsLog) {
            return new ArrayList<>(mJsLog);
        }
    }

    /** The source URLs of the bundles that ran. */
    public List<String> getLoadedScripts() {
        synchronized (mLoadedScripts) {
            return new ArrayList<>(mLoadedScripts);
        }
    }

    /** JS calls NativeModules.<module>.<method>(args), as a bundle statement "call" does. */
    public void callNativeModule(final String module, final String method, final String jsonArgs) {
        runOnJS(new Runnable() {
            @Override
            public void run() {
                try {
                    invokeNative(module, method, jsonArgs);
                } catch (JavascriptException e) {
                    reportJSError(e);
                }
            }
        });
    }

    private void callFunction(final String module, final String method, final WritableNativeArray arguments) {
        runOnJS(new Runnable() {
            @Override
            public void run() {
                if ("RCTDeviceEventEmitter".equals(module) && "emit".equals(method)) {
                    String event = arguments.getString(0);
                    mJsLog.add("event " + event + " " + (arguments.size() > 1 ? Arguments.toJson(arguments.values.get(1)) : "null"));
                    List<String> handlers;
                    synchronized (mListeners) {
                        handlers = mListeners.get(event);
                        handlers = handlers == null ? null : new ArrayList<>(handlers);
                    }
                    try {
                        if (handlers != null) {
                            for (String statement : handlers) {
                                execute(statement);
                            }
                        } else if ("hardwareBackPress".equals(event) && mModules.containsKey("DeviceEventManager")) {
                            // BackHandler: no JS listener handled the press, so JS asks for the default
                            invokeNative("DeviceEventManager", "invokeDefaultBackPressHandler", "[]");
                        }
                    } catch (JavascriptException e) {
                        reportJSError(e);
                    }
                } else {
                    mJsLog.add("call " + module + "." + method + " " + arguments);
                }
            }
        });
    }

    /** AppRegistry.runApplication for a root view: renders the registered component into it. */
    public void runApplication(final ReactRootView rootView, final String appKey, final Bundle appProperties) {
        runOnJS(new Runnable() {
            @Override
            public void run() {
                final String text;
                final List<String> views;
                synchronized (mComponents) {
                    text = mComponents.get(appKey);
                    views = mComponentViews.containsKey(appKey) ? new ArrayList<>(mComponentViews.get(appKey)) : new ArrayList<String>();
                }
                final int rootTag = mNextRootTag++;
                mJsLog.add("run " + appKey + " " + rootTag + " " + Arguments.toJson(appProperties));
                if (text == null) {
                    reportJSError(new JavascriptException("Invariant Violation: \"" + appKey + "\" has not been registered."));
                    return;
                }
                final String shown = substitute(text, appProperties);
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDestroyed) {
                            return;
                        }
                        ThemedReactContext themedContext = new ThemedReactContext(mReactContext, rootView.getContext());
                        rootView.removeAllViews();
                        TextView textView = new TextView(rootView.getContext());
                        textView.setText(shown);
                        textView.setTag(appKey);
                        int padding = (int) (16 * rootView.getResources().getDisplayMetrics().density);
                        textView.setPadding(padding, padding, padding, padding);
                        textView.setTextSize(18);
                        textView.setTextColor(0xFF333333);
                        rootView.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        for (String managerName : views) {
                            ViewManager manager = viewManager(managerName);
                            if (manager == null) {
                                mReactContext.handleException(new JavascriptException("Invariant Violation: requireNativeComponent: \"" + managerName + "\" was not found in the UIManager."));
                                return;
                            }
                            View view = manager.createView(themedContext);
                            rootView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        }
                    }
                });
            }
        });
    }

    private ViewManager viewManager(String name) {
        synchronized (mViewManagers) {
            if (mViewManagers.isEmpty()) {
                for (ReactPackage reactPackage : mPackages) {
                    for (ViewManager manager : reactPackage.createViewManagers(mReactContext)) {
                        mViewManagers.put(manager.getName(), manager);
                    }
                }
            }
            return mViewManagers.get(name);
        }
    }

    /** Runs a bundle given as text (the dev server's bundle, or a file's content). */
    public void loadScriptFromString(final String source, final String sourceURL) {
        runOnJS(new Runnable() {
            @Override
            public void run() {
                evaluate(source, sourceURL);
            }
        });
    }

    private void evaluate(String source, String sourceURL) {
        String[] lines = source.split("\\r?\\n");
        try {
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.isEmpty() || line.startsWith("//")) {
                    continue;
                }
                if (!declare(line)) {
                    try {
                        execute(line);
                    } catch (JavascriptException e) {
                        throw new JavascriptException(e.getMessage() + " (" + sourceURL + ":" + (i + 1) + ")");
                    }
                }
            }
            mLoadedScripts.add(sourceURL);
        } catch (JavascriptException e) {
            reportJSError(e);
        }
    }

    private boolean declare(String line) {
        String[] parts = line.split("\\s+", 3);
        if ("register".equals(parts[0]) && parts.length >= 2) {
            synchronized (mComponents) {
                mComponents.put(parts[1], parts.length > 2 ? parts[2] : "");
                mComponentViews.remove(parts[1]);
            }
            return true;
        }
        if ("view".equals(parts[0]) && parts.length == 3) {
            synchronized (mComponents) {
                List<String> views = mComponentViews.get(parts[1]);
                if (views == null) {
                    views = new ArrayList<>();
                    mComponentViews.put(parts[1], views);
                }
                views.add(parts[2].trim());
            }
            return true;
        }
        if ("on".equals(parts[0]) && parts.length == 3) {
            synchronized (mListeners) {
                List<String> handlers = mListeners.get(parts[1]);
                if (handlers == null) {
                    handlers = new ArrayList<>();
                    mListeners.put(parts[1], handlers);
                }
                handlers.add(parts[2]);
            }
            return true;
        }
        return false;
    }

    private void execute(String statement) {
        if (statement.startsWith("throw ")) {
            throw new JavascriptException("Error: " + statement.substring(6).trim());
        }
        Matcher call = CALL.matcher(statement);
        if (call.matches()) {
            invokeNative(call.group(1), call.group(2), call.group(3).trim().isEmpty() ? "[]" : "[" + call.group(3) + "]");
            return;
        }
        throw new JavascriptException("SyntaxError: Unexpected token: " + statement);
    }

    private void invokeNative(String module, String method, String jsonArgs) {
        JavaModuleWrapper wrapper = mModules.get(module);
        if (wrapper == null) {
            throw new JavascriptException("TypeError: undefined is not an object (evaluating 'NativeModules." + module + "." + method + "')");
        }
        JavaMethodWrapper javaMethod = wrapper.getMethod(method);
        if (javaMethod == null) {
            throw new JavascriptException("TypeError: NativeModules." + module + "." + method + " is not a function");
        }
        Object parsed = Arguments.fromJson(jsonArgs);
        WritableNativeArray given = parsed instanceof WritableNativeArray ? (WritableNativeArray) parsed : Arguments.fromJavaArgs(new Object[]{parsed});
        WritableNativeArray jsArgs = new WritableNativeArray();
        int next = 0;
        String name = module + "." + method;
        for (Class<?> type : javaMethod.getParameterTypes()) {
            if (type == Callback.class) {
                jsArgs.pushDouble(newCallback("callback " + name));
            } else if (type == Promise.class) {
                jsArgs.pushDouble(newCallback("resolve " + name));
                jsArgs.pushDouble(newCallback("reject " + name));
            } else {
                jsArgs.values.add(next < given.size() ? given.values.get(next) : null);
                next++;
            }
        }
        try {
            wrapper.invoke(method, jsArgs);
        } catch (JavascriptException e) {
            throw e;
        } catch (RuntimeException e) {
            // an exception in a native module method goes to the instance's handler
            mExceptionHandler.handleException(e);
        }
    }

    private int newCallback(String name) {
        synchronized (mCallbacks) {
            int id = mNextCallbackId++;
            mCallbacks.put(id, name);
            return id;
        }
    }

    private String substitute(String text, Bundle props) {
        Matcher matcher = GLOBAL.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value;
            if (props != null && props.containsKey(key)) {
                value = String.valueOf(props.get(key));
            } else if (mGlobals.containsKey(key)) {
                Object parsed;
                try {
                    parsed = Arguments.fromJson(mGlobals.get(key));
                } catch (RuntimeException e) {
                    parsed = mGlobals.get(key);
                }
                value = parsed instanceof String ? (String) parsed : Arguments.toJson(parsed);
            } else {
                value = "undefined";
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private void reportJSError(JavascriptException e) {
        mJsLog.add("error " + e.getMessage());
        mExceptionHandler.handleException(e);
    }

    private void runOnJS(Runnable runnable) {
        if (!mDestroyed) {
            mBridgeThread.execute(runnable);
        }
    }
}
