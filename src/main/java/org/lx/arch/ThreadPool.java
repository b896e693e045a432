package org.lx.arch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A fixed pool of worker threads, sized by its configuration view.
 */
public class ThreadPool
{
	/**
	 * Called when a command is done.
	 */
	public interface CommandFunction
	{
		void complete(Object result);
	}

	public enum Result
	{
		RUNNING(0), DONE(1), FAILED(2);

		int m_code;

		Result(int code)
		{
			m_code = code;
		}

		public int getCode()
		{
			return m_code;
		}
	}

	ExecutorService m_executor;

	public static ThreadPool createInstance(String name, ConfigurationView conf,
		ConfigurationView runtimeView)
	{
		ThreadPool tp = new ThreadPool();
		tp.m_executor = Executors.newFixedThreadPool(Integer.parseInt(
			(String)conf.queryAll("@size", ConfigurationView.STRING_TRANSFORM).get(0)));
		return tp;
	}

	/**
	 * Runs the task on a pool thread; the handle is for getResult.
	 */
	public Object execute(Runnable task)
	{
		return m_executor.submit(task);
	}

	public static Result getResult(Object handle)
	{
		Future f = (Future)handle;
		if (!f.isDone())
			return Result.RUNNING;
		try
		{
			f.get();
			return Result.DONE;
		}
		catch (Exception e)
		{
			return Result.FAILED;
		}
	}

	public void stop()
	{
		m_executor.shutdown();
	}
}
