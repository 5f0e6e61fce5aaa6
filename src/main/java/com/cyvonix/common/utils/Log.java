package com.cyvonix.common.utils;

/**
 * Static logging facade. The platform subclass is installed with setImplementation(); until then
 * messages go to System.out.
 */
public class Log
{
	public static final int LEVEL_INFO = 0;
	public static final int LEVEL_WARNING = 1;
	public static final int LEVEL_ERROR = 2;

	private static final String[] LEVEL_NAMES = { "I", "W", "E" };

	private static volatile Log instance = new Log();

	/** Set by an implementation that logs the Throwable itself, so its text is not added to the message. */
	protected boolean handlesExceptions;

	protected Log()
	{
	}

	public static void setImplementation(Log impl)
	{
		instance = impl;
	}

	public static void info(String msg)
	{
		log(null, msg, LEVEL_INFO, null, false);
	}

	public static void info(String tag, String msg)
	{
		log(tag, msg, LEVEL_INFO, null, false);
	}

	public static void warning(String tag, String msg)
	{
		log(tag, msg, LEVEL_WARNING, null, false);
	}

	public static void warning(String tag, String msg, Throwable t)
	{
		log(tag, msg, LEVEL_WARNING, t, false);
	}

	public static void error(String msg)
	{
		log(null, msg, LEVEL_ERROR, null, false);
	}

	public static void error(String tag, String msg)
	{
		log(tag, msg, LEVEL_ERROR, null, false);
	}

	public static void error(String tag, String msg, Throwable t)
	{
		log(tag, msg, LEVEL_ERROR, t, false);
	}

	/**
	 * With submitLog set the implementation also sends the log to the server; t must then be set.
	 */
	public static void error(String tag, String msg, Throwable t, boolean submitLog)
	{
		log(tag, msg, LEVEL_ERROR, t, submitLog);
	}

	private static void log(String tag, String msg, int level, Throwable t, boolean submitLog)
	{
		Log impl = instance;
		String text = (tag == null) ? String.valueOf(msg) : tag + ": " + msg;
		if (t != null && !impl.handlesExceptions)
		{
			text += " " + t;
		}
		impl.write(text, level, t, submitLog);
	}

	protected void write(String msg, int level, Throwable t, boolean submitLog)
	{
		write(msg, level, t);
	}

	protected void write(String msg, int level, Throwable t)
	{
		synchronized (System.out)
		{
			System.out.println(LEVEL_NAMES[level] + "/" + msg);
			if (t != null)
			{
				t.printStackTrace(System.out);
			}
		}
	}
}
