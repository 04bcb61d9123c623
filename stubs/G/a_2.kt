// Stand-in for a queued callback of the dead copy l1/c_2.java: a plain Runnable.
package G

interface a_2 : Runnable
