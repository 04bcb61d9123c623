// Stand-in for the worker ThreadFactory of the dead copy app/core/ExecutorHolder.java: hands on to Executors.defaultThreadFactory().
package app.core

class WorkerThreadFactory : java.util.concurrent.ThreadFactory by java.util.concurrent.Executors.defaultThreadFactory()
