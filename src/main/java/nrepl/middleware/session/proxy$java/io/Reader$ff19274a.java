/*
 * Extends java.io.Reader so that each overridden method first looks up a Clojure function under
 * the method's own name in a replaceable map. If a function is found, it is called with this
 * reader followed by the method's arguments, and its result is cast back to the Java return type;
 * otherwise the Reader behavior runs. The map is set with __initClojureFnMappings and merged with
 * __updateClojureFnMappings. Every call reads the current map, so changing entries changes how an
 * existing instance behaves. Before any map is installed, RT.get on the null map yields null and
 * the superclass paths run.
 */
package nrepl.middleware.session.proxy$java.io;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.CharBuffer;

public class Reader$ff19274a extends Reader
                           implements IProxy {

	/**
	 * Volatile so that a map installed or merged on one thread is visible to calls made on other
	 * threads; each method reads it exactly once per call.
	 */
	private volatile IPersistentMap __clojureFnMap;
	public Reader$ff19274a(Object lock) {
		super(lock);
	}
	
	public Reader$ff19274a() {
		super();
	}
	
	public void __initClojureFnMappings(IPersistentMap m) {
		__clojureFnMap = m;
	}
	
	public void __updateClojureFnMappings(IPersistentMap m) {
		// Consing a map onto a persistent map merges its entries, with new keys replacing old
		// ones; a map must already be installed, because cons is called on the current one.
		__clojureFnMap = (IPersistentMap) __clojureFnMap.cons(m);
	}
	
	public IPersistentMap __getClojureFnMappings() {
		return __clojureFnMap;
	}
	
	/**
	 * All four read overloads share the single "read" key, so one mapped function must accept 0, 1
	 * or 3 arguments after the reader; its result may be any Number, e.g. a Long 5 comes back as
	 * int 5.
	 */
	public int read(char[] cbuf) throws IOException {
		Object f = RT.get(__clojureFnMap, "read");
		return f != null ? ((Number)((IFn) f).invoke(this, cbuf)).intValue() : super.read(cbuf);
	}
	
	public long skip(long n) throws IOException {
		Object f = RT.get(__clojureFnMap, "skip");
		// n is boxed as a Long for the call, and the function's numeric result is narrowed back
		// with longValue.
		return f != null ? ((Number)((IFn) f).invoke(this, Long.valueOf(n))).longValue() : super.skip(n);
	}
	
	public boolean equals(Object obj) {
		Object f = RT.get(__clojureFnMap, "equals");
		return f != null ? ((Boolean)((IFn) f).invoke(this, obj)).booleanValue() : super.equals(obj);
	}
	
	public void reset() throws IOException {
		Object f = RT.get(__clojureFnMap, "reset");
		if(f != null)
			((IFn) f).invoke(this);
		else
			super.reset();
	}
	
	public int read() throws IOException {
		Object f = RT.get(__clojureFnMap, "read");
		return f != null ? ((Number)((IFn) f).invoke(this)).intValue() : super.read();
	}
	
	public boolean ready() throws IOException {
		Object f = RT.get(__clojureFnMap, "ready");
		return f != null ? ((Boolean)((IFn) f).invoke(this)).booleanValue() : super.ready();
	}
	
	public Object clone() throws CloneNotSupportedException {
		Object f = RT.get(__clojureFnMap, "clone");
		return f != null ? ((IFn) f).invoke(this) : super.clone();
	}
	
	public boolean markSupported() {
		Object f = RT.get(__clojureFnMap, "markSupported");
		return f != null ? ((Boolean)((IFn) f).invoke(this)).booleanValue() : super.markSupported();
	}
	
	public void mark(int readAheadLimit) throws IOException {
		Object f = RT.get(__clojureFnMap, "mark");
		if(f != null)
			((IFn) f).invoke(this, Integer.valueOf(readAheadLimit));
		else
			super.mark(readAheadLimit);
	}
	
	public long transferTo(Writer out) throws IOException {
		Object f = RT.get(__clojureFnMap, "transferTo");
		return f != null ? ((Number)((IFn) f).invoke(this, out)).longValue() : super.transferTo(out);
	}
	
	public int hashCode() {
		Object f = RT.get(__clojureFnMap, "hashCode");
		return f != null ? ((Number)((IFn) f).invoke(this)).intValue() : super.hashCode();
	}
	
	public String toString() {
		Object f = RT.get(__clojureFnMap, "toString");
		return f != null ? (String)((IFn) f).invoke(this) : super.toString();
	}
	
	public int read(CharBuffer target) throws IOException {
		Object f = RT.get(__clojureFnMap, "read");
		return f != null ? ((Number)((IFn) f).invoke(this, target)).intValue() : super.read(target);
	}
	
	/**
	 * Reader declares close and read(char[], int, int) abstract, so without a mapped function
	 * there is no superclass body to fall back on and these throw UnsupportedOperationException
	 * instead.
	 */
	public void close() {
		Object f = RT.get(__clojureFnMap, "close");
		if(f != null)
			((IFn) f).invoke(this);
		else
			throw new UnsupportedOperationException("close");
	}
	
	/**
	 * off and len arrive boxed as Integers; Reader's own read(), read(char[]) and read(CharBuffer)
	 * bodies delegate here, so when "read" is unmapped those fallbacks also end in this exception.
	 */
	public int read(char[] cbuf, int off, int len) {
		Object f = RT.get(__clojureFnMap, "read");
		if(f != null)
			return ((Number)((IFn) f).invoke(this, cbuf, Integer.valueOf(off), Integer.valueOf(len))).intValue();
		else
			throw new UnsupportedOperationException("read");
	}
	

}
