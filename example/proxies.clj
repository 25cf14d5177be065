;; The two precompiled proxies at work, as nREPL's middleware uses them.
;; Run from the project's root: mvn -q compile exec:exec

(defn where [o]
  (str (.getName (class o)) "\n  loaded from " (.. (class o) getProtectionDomain getCodeSource getLocation)))

;; Session: the Reader behind *in* reads the strings queued for the session.
(ns nrepl.middleware.session)

(let [input (java.util.concurrent.LinkedBlockingDeque. ["hello, " "session\n" "(+ 1 2)\n" ":never-read\n"])
      reader (proxy [java.io.Reader] []
               (read [^chars buf off len]
                 (if-let [^String s (.poll input)]
                   (let [n (min len (count s))]
                     (.getChars s 0 n buf off)
                     (when (< n (count s)) (.addFirst input (subs s n)))
                     n)
                   -1))
               (close [] (.clear input)))
      in (clojure.lang.LineNumberingPushbackReader. reader)]
  (println "session reader:" (user/where reader))
  (binding [*in* in]
    (println "read-line:" (pr-str (read-line)))
    (let [form (read)] (println "read:" form "=>" (eval form))))
  (print "queued before close:" (count input))
  (.close in)
  (println ", after:" (count input)))

;; Sideloader: the class loader asks the client, here a map, for what its parent lacks.
(ns nrepl.middleware.sideloader)

(def client {"greeting.clj" "(ns greeting) (defn hello [who] (str \"hello, \" who \", from the client\"))"})

(defn client-url [name]
  (when-let [content (client name)]
    (let [f (java.io.File/createTempFile "sideloaded" ".clj")]
      (.deleteOnExit f)
      (spit f content)
      (.toURL (.toURI f)))))

(let [loader (proxy [clojure.lang.DynamicClassLoader] [(clojure.lang.RT/baseLoader)]
               (findResource [name] (or (client-url name) (proxy-super findResource name)))
               (findClass [name]
                 (if-let [bytes (client (str (.replace ^String name \. \/) ".class"))]
                   (.defineClass this name bytes nil)
                   (proxy-super findClass name))))]
  (println "sideloader:" (user/where loader))
  (with-bindings {clojure.lang.Compiler/LOADER loader}
    (require 'greeting))
  (println "greeting/hello:" ((resolve 'greeting/hello) "example"))
  (try (.loadClass loader "greeting.Missing")
       (catch ClassNotFoundException e (println "greeting.Missing:" (.getName (class e)) (.getMessage e)))))
