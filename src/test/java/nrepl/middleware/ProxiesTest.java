/*
 * Each test evaluates Clojure source inside one of the middleware namespaces, so any proxy it
 * defines gets a class named after that namespace, and compares the pr-str output with an expected
 * string. The session namespace is used for Reader proxies and the sideloader namespace for
 * DynamicClassLoader proxies. Where Java values such as URLs are needed, the code returns a
 * Clojure fn and the test invokes it with them.
 */
package nrepl.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import clojure.java.api.Clojure;
import clojure.lang.IFn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Evaluates Clojure's proxy in the middleware's namespaces, which loads the project's classes. */
public class ProxiesTest {

	/**
	 * Namespace names passed to eval as its first argument.
	 */
	static final String SESSION = "nrepl.middleware.session", SIDELOADER = "nrepl.middleware.sideloader";

	/**
	 * Prepends an ns form so the rest of the string runs with that namespace current; load-string
	 * returns the value of the last form.
	 */
	static Object eval(String ns, String code) {
		return Clojure.var("clojure.core", "load-string").invoke("(ns " + ns + ")\n" + code);
	}

	@Test
	public void sessionInputComesThroughTheReadFn() {
		// Skipping 15 chars of "(+ 1 2) rest\nline 2\nline 3" passes the 12-char first line, the
		// newline and "li", leaving "ne 2\nline 3" for transferTo. The fresh reader yields the
		// form, then " rest" as the remainder of line one.
		assertEquals("[(+ 1 2) \" rest\" \"line 2\" \"ne 2\\nline 3\"]", eval(SESSION, """
			(let [reader #(let [text (java.io.StringReader. "(+ 1 2) rest\\nline 2\\nline 3")]
			                (proxy [java.io.Reader] [] (read [buf off len] (.read text buf off len))))
			      skipped (doto (reader) (.skip 15))
			      out (java.io.StringWriter.)]
			  (.transferTo skipped out)
			  (pr-str (binding [*in* (clojure.lang.LineNumberingPushbackReader. (reader))]
			            [(read) (read-line) (read-line) (str out)])))
			"""));
	}

	@Test
	public void sessionMethodsWithoutFnThrowAndMappedCloseRuns() {
		// A proxy method with no fn throws UnsupportedOperationException carrying the method name
		// as its message, while a mapped close runs and sets the atom.
		assertEquals("[\"close\" \"read\" true]", eval(SESSION, """
			(let [bare (proxy [java.io.Reader] [])
			      closed (atom false)
			      mapped (proxy [java.io.Reader] [] (close [] (reset! closed true)))]
			  (.close mapped)
			  (pr-str [(try (.close bare) (catch UnsupportedOperationException e (.getMessage e)))
			           (try (.read bare (char-array 1) 0 1) (catch UnsupportedOperationException e (.getMessage e)))
			           @closed]))
			"""));
	}

	@Test
	public void sideloaderDefinesClassesTheFindClassFnReturns() {
		// The ClassWriter builds an empty public class extending Object; findClass defines names
		// found in the client map and hands other names to the superclass, where the test expects
		// ClassNotFoundException with the name as message.
		assertEquals("[true \"sideloaded.Missing\"]", eval(SIDELOADER, """
			(let [writer (doto (clojure.asm.ClassWriter. 0)
			               (.visit clojure.asm.Opcodes/V1_8 clojure.asm.Opcodes/ACC_PUBLIC "sideloaded/Greeter" nil "java/lang/Object" nil))
			      client {"sideloaded.Greeter" (.toByteArray writer)}
			      loader (proxy [clojure.lang.DynamicClassLoader] [(ClassLoader/getPlatformClassLoader)]
			               (findClass [name]
			                 (if-let [bytes (client name)] (.defineClass this name bytes nil) (proxy-super findClass name))))]
			  (pr-str [(identical? loader (.getClassLoader (.loadClass loader "sideloaded.Greeter")))
			           (try (.loadClass loader "sideloaded.Missing") (catch ClassNotFoundException e (.getMessage e)))]))
			"""));
	}

	@Test
	public void sideloaderFindsResourcesThroughTheFnThenAddedFolders() throws Exception {
		// findResource returns this file's URL for "remote.txt", while local.txt is reached only
		// through the folder added with addURL.
		Path remote = Files.writeString(Files.createTempFile("remote", ".txt"), "from the client");
		Path folder = Files.createTempDirectory("sideloader");
		Files.writeString(folder.resolve("local.txt"), "from the folder");
		IFn check = (IFn) eval(SIDELOADER, """
			(fn [remote folder]
			  (let [loader (proxy [clojure.lang.DynamicClassLoader] [(ClassLoader/getPlatformClassLoader)]
			                 (findResource [name] (if (= name "remote.txt") remote (proxy-super findResource name))))]
			    (.addURL loader folder)
			    (pr-str [(= remote (.getResource loader "remote.txt")) (slurp (.getResourceAsStream loader "remote.txt"))
			             (slurp (.getResource loader "local.txt")) (.getResource loader "missing.txt")])))
			""");
		// The URLs are built in Java and handed to the returned fn.
		assertEquals("[true \"from the client\" \"from the folder\" nil]",
				check.invoke(remote.toUri().toURL(), folder.toUri().toURL()));
	}

	@Test
	public void proxyUsesTheProjectClassesAndUpdateProxyChangesOneFn() throws Exception {
		// assertSame requires the proxy's class to be the very Class that Class.forName loads by
		// this name.
		assertSame(Class.forName("nrepl.middleware.sideloader.proxy$clojure.lang.DynamicClassLoader$ff19274a"),
				eval(SIDELOADER, "(proxy [clojure.lang.DynamicClassLoader] [])").getClass());
		Object reader = eval(SESSION, "(proxy [java.io.Reader] [] (read [buf off len] 7) (ready [] false))");
		assertSame(Class.forName("nrepl.middleware.session.proxy$java.io.Reader$ff19274a"), reader.getClass());
		// update-proxy merges fns by method name: ready and close are added while read keeps
		// returning 7, then mapping read to nil makes it throw "read" as ready stays true.
		IFn check = (IFn) eval(SESSION, """
			(fn [reader]
			  (let [closed (atom false)
			        _ (update-proxy reader {"ready" (fn [this] true) "close" (fn [this] (reset! closed true))})
			        before [(.ready reader) (do (.close reader) @closed) (.read reader (char-array 1) 0 1)]]
			    (update-proxy reader {"read" nil})
			    (pr-str (conj before (.ready reader)
			                  (try (.read reader (char-array 1) 0 1) (catch UnsupportedOperationException e (.getMessage e)))))))
			""");
		assertEquals("[true true 7 true \"read\"]", check.invoke(reader));
	}
}
