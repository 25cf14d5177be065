/*
 * Extends Clojure's DynamicClassLoader, together with the URLClassLoader and ClassLoader methods
 * it inherits, so that each overridden method first looks up a Clojure function under the method's
 * own name in a replaceable map. When a function is present, it is invoked with this loader and
 * the method's arguments, and the result is cast to the declared return type; otherwise the
 * superclass method runs. The map is set by __initClojureFnMappings and merged by
 * __updateClojureFnMappings, and each call reads it afresh, so a live loader's behavior can be
 * changed. Every method has a superclass fallback, so an unmapped name never fails on its own.
 */
package nrepl.middleware.sideloader.proxy$clojure.lang;

import clojure.lang.DynamicClassLoader;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public class DynamicClassLoader$ff19274a extends DynamicClassLoader
                                        implements IProxy {

	/**
	 * Volatile so that mappings installed on one thread are seen by class-loading calls on other
	 * threads.
	 */
	private volatile IPersistentMap __clojureFnMap;
	public DynamicClassLoader$ff19274a() {
		super();
	}
	public DynamicClassLoader$ff19274a(ClassLoader parent) {
		super(parent);
	}
	public void __initClojureFnMappings(IPersistentMap m) {
		__clojureFnMap = m;
	}
	
	public void __updateClojureFnMappings(IPersistentMap m) {
		// Merges the given entries into the current map, later keys winning;
		// __initClojureFnMappings must have installed a map first, because cons is called on it.
		__clojureFnMap = (IPersistentMap) __clojureFnMap.cons(m);
	}
	
	public IPersistentMap __getClojureFnMappings() {
		return __clojureFnMap;
	}
	
	public void addURL(URL url) {
		Object f = RT.get(__clojureFnMap, "addURL");
		if(f != null)
			((IFn) f).invoke(this, url);
		else
			super.addURL(url);
	}
	
	/**
	 * getConstants and registerConstants box id as an Integer; the result here is cast to
	 * Object[], so a mapped function must return a Java array, not a Clojure vector.
	 */
	public Object[] getConstants(int id) {
		Object f = RT.get(__clojureFnMap, "getConstants");
		return f != null ? (Object[])((IFn) f).invoke(this, Integer.valueOf(id)) : super.getConstants(id);
	}
	
	/**
	 * Both loadClass overloads share one "loadClass" key: the function receives (this, name) here
	 * and (this, name, resolve) from the two-argument form, so it must handle both arities. The
	 * same sharing applies to findClass, findResource and definePackage.
	 */
	public Class loadClass(String name) throws ClassNotFoundException {
		Object f = RT.get(__clojureFnMap, "loadClass");
		return f != null ? (Class)((IFn) f).invoke(this, name) : super.loadClass(name);
	}
	
	/**
	 * The mapped function's result is cast to a raw Stream, so the types of its elements are not
	 * checked here.
	 */
	public Stream resources(String name) {
		Object f = RT.get(__clojureFnMap, "resources");
		return f != null ? (Stream)((IFn) f).invoke(this, name) : super.resources(name);
	}
	
	public Class findClass(String moduleName, String name) {
		Object f = RT.get(__clojureFnMap, "findClass");
		return f != null ? (Class)((IFn) f).invoke(this, moduleName, name) : super.findClass(moduleName, name);
	}
	
	/**
	 * When loading falls through to ClassLoader.loadClass, that method synchronizes on the object
	 * returned here, so a mapped function must return a non-null object, the same one for a given
	 * name if loads of that class are to be serialized.
	 */
	public Object getClassLoadingLock(String className) {
		Object f = RT.get(__clojureFnMap, "getClassLoadingLock");
		return f != null ? ((IFn) f).invoke(this, className) : super.getClassLoadingLock(className);
	}
	
	public void clearAssertionStatus() {
		Object f = RT.get(__clojureFnMap, "clearAssertionStatus");
		if(f != null)
			((IFn) f).invoke(this);
		else
			super.clearAssertionStatus();
	}
	
	public Class findClass(String name) throws ClassNotFoundException {
		Object f = RT.get(__clojureFnMap, "findClass");
		return f != null ? (Class)((IFn) f).invoke(this, name) : super.findClass(name);
	}
	
	public Enumeration findResources(String name) throws IOException {
		Object f = RT.get(__clojureFnMap, "findResources");
		return f != null ? (Enumeration)((IFn) f).invoke(this, name) : super.findResources(name);
	}
	
	public boolean equals(Object obj) {
		Object f = RT.get(__clojureFnMap, "equals");
		return f != null ? ((Boolean)((IFn) f).invoke(this, obj)).booleanValue() : super.equals(obj);
	}
	
	/**
	 * The bytecode array and source form are passed through as given; a mapped function takes over
	 * defining the class, and its result must be a Class.
	 */
	public Class defineClass(String name, byte[] bytes, Object srcForm) {
		Object f = RT.get(__clojureFnMap, "defineClass");
		return f != null ? (Class)((IFn) f).invoke(this, name, bytes, srcForm) : super.defineClass(name, bytes, srcForm);
	}
	
	public URL findResource(String name) {
		Object f = RT.get(__clojureFnMap, "findResource");
		return f != null ? (URL)((IFn) f).invoke(this, name) : super.findResource(name);
	}
	
	public void close() throws IOException {
		Object f = RT.get(__clojureFnMap, "close");
		if(f != null)
			((IFn) f).invoke(this);
		else
			super.close();
	}
	
	/**
	 * The boolean is boxed with Boolean.valueOf, so the function receives Boolean.TRUE or
	 * Boolean.FALSE.
	 */
	public void setDefaultAssertionStatus(boolean enabled) {
		Object f = RT.get(__clojureFnMap, "setDefaultAssertionStatus");
		if(f != null)
			((IFn) f).invoke(this, Boolean.valueOf(enabled));
		else
			super.setDefaultAssertionStatus(enabled);
	}
	
	public String findLibrary(String libname) {
		Object f = RT.get(__clojureFnMap, "findLibrary");
		return f != null ? (String)((IFn) f).invoke(this, libname) : super.findLibrary(libname);
	}
	
	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Object f = RT.get(__clojureFnMap, "loadClass");
		return f != null ? (Class)((IFn) f).invoke(this, name, Boolean.valueOf(resolve)) : super.loadClass(name, resolve);
	}
	
	public Object clone() throws CloneNotSupportedException {
		Object f = RT.get(__clojureFnMap, "clone");
		return f != null ? ((IFn) f).invoke(this) : super.clone();
	}
	
	/**
	 * The mapped function gets nine arguments here (loader plus eight) but four from
	 * definePackage(String, Manifest, URL), so one function must accept both arities.
	 */
	public Package definePackage(String name, String specTitle, String specVersion, String specVendor, String implTitle, String implVersion, String implVendor, URL sealBase) {
		Object f = RT.get(__clojureFnMap, "definePackage");
		return f != null ? (Package)((IFn) f).invoke(this, name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase) : super.definePackage(name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase);
	}
	
	public InputStream getResourceAsStream(String name) {
		Object f = RT.get(__clojureFnMap, "getResourceAsStream");
		return f != null ? (InputStream)((IFn) f).invoke(this, name) : super.getResourceAsStream(name);
	}
	
	public void setClassAssertionStatus(String className, boolean enabled) {
		Object f = RT.get(__clojureFnMap, "setClassAssertionStatus");
		if(f != null)
			((IFn) f).invoke(this, className, Boolean.valueOf(enabled));
		else
			super.setClassAssertionStatus(className, enabled);
	}
	
	public Package getPackage(String name) {
		Object f = RT.get(__clojureFnMap, "getPackage");
		return f != null ? (Package)((IFn) f).invoke(this, name) : super.getPackage(name);
	}
	
	public String getName() {
		Object f = RT.get(__clojureFnMap, "getName");
		return f != null ? (String)((IFn) f).invoke(this) : super.getName();
	}
	
	public Enumeration getResources(String name) throws IOException {
		Object f = RT.get(__clojureFnMap, "getResources");
		return f != null ? (Enumeration)((IFn) f).invoke(this, name) : super.getResources(name);
	}
	
	public void setPackageAssertionStatus(String packageName, boolean enabled) {
		Object f = RT.get(__clojureFnMap, "setPackageAssertionStatus");
		if(f != null)
			((IFn) f).invoke(this, packageName, Boolean.valueOf(enabled));
		else
			super.setPackageAssertionStatus(packageName, enabled);
	}
	
	/**
	 * The function's numeric result is narrowed with intValue, e.g. a Long 42 yields 42; equals
	 * instead casts to Boolean, so its function must return an actual Boolean.
	 */
	public int hashCode() {
		Object f = RT.get(__clojureFnMap, "hashCode");
		return f != null ? ((Number)((IFn) f).invoke(this)).intValue() : super.hashCode();
	}
	
	public String toString() {
		Object f = RT.get(__clojureFnMap, "toString");
		return f != null ? (String)((IFn) f).invoke(this) : super.toString();
	}
	
	public Package definePackage(String name, Manifest man, URL url) {
		Object f = RT.get(__clojureFnMap, "definePackage");
		return f != null ? (Package)((IFn) f).invoke(this, name, man, url) : super.definePackage(name, man, url);
	}
	
	public URL findResource(String moduleName, String name) throws IOException {
		Object f = RT.get(__clojureFnMap, "findResource");
		return f != null ? (URL)((IFn) f).invoke(this, moduleName, name) : super.findResource(moduleName, name);
	}
	
	public void registerConstants(int id, Object[] constants) {
		Object f = RT.get(__clojureFnMap, "registerConstants");
		if(f != null)
			((IFn) f).invoke(this, Integer.valueOf(id), constants);
		else
			super.registerConstants(id, constants);
	}
	
	/**
	 * getURLs and getPackages cast to Java arrays, so a function returning a Clojure vector of
	 * URLs would fail the URL[] cast.
	 */
	public URL[] getURLs() {
		Object f = RT.get(__clojureFnMap, "getURLs");
		return f != null ? (URL[])((IFn) f).invoke(this) : super.getURLs();
	}
	
	public PermissionCollection getPermissions(CodeSource codesource) {
		Object f = RT.get(__clojureFnMap, "getPermissions");
		return f != null ? (PermissionCollection)((IFn) f).invoke(this, codesource) : super.getPermissions(codesource);
	}
	
	public Package[] getPackages() {
		Object f = RT.get(__clojureFnMap, "getPackages");
		return f != null ? (Package[])((IFn) f).invoke(this) : super.getPackages();
	}
	
	/**
	 * getResource and getResourceAsStream are mapped separately; overriding one does not change
	 * the other's fallback path.
	 */
	public URL getResource(String name) {
		Object f = RT.get(__clojureFnMap, "getResource");
		return f != null ? (URL)((IFn) f).invoke(this, name) : super.getResource(name);
	}
	

}
