/*
 * Reports uncaught exceptions, then passes them to the handler that was installed before it.
 * Building the handler starts a task that resends cached error reports. On a crash it starts a
 * collection upload and an error report, waits a bounded time for the report, then delegates.
 */
package cn.obvotor.module.collect.util.error;

import android.content.Context;
import android.os.Build;

import unnamed.AppLogger;
import unnamed.CollectTask;
import unnamed.DeviceInfoProvider;
import unnamed.ErrorMessage;
import unnamed.ErrorReportTask;
import unnamed.ReportCachedErrorTask;

/**
 * 捕捉未处理的异常，上报错误信息后交给默认处理器
 */
public class NGDSCrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	private Context appContext;

	public NGDSCrashHandler(Context appContext,
			Thread.UncaughtExceptionHandler defaultHandler) {

		this.appContext = appContext;
		this.defaultHandler = defaultHandler;

		// 存在缓存中的故障日志，进行重发
		new ReportCachedErrorTask(this.appContext).start();
	}

	@Override
	public void uncaughtException(Thread t, Throwable ex) {
		// Without a context nothing is reported and the previous handler is not called either.
		if (null == this.appContext) {
			return;
		}
		// 创建故障消息体
		ErrorMessage errorMsg = this.buildErrorMessage(ex);

		// 上传日志
		CollectTask uploader = new CollectTask(this.appContext);
		uploader.start();

		// 故障消息推送到服务器
		ErrorReportTask reportErrorTask = new ErrorReportTask(appContext,
				errorMsg);
		reportErrorTask.start();

		// The loop runs at least four passes even if the report finishes at once, sleeping one
		// second per pass when t is not null. From the sixth pass on, cancel is called every pass,
		// and the loop ends only once isFinished returns true.
		int count = 0;
		// 等待上报完成，计数达到6次后取消上报
		while (!reportErrorTask.isFinished() || count <= 3) {
			try {
				count++;
				if (null != t) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (count >= 6) {
				reportErrorTask.cancel();
			}
		}
		// 交给默认的操作
		this.defaultHandler.uncaughtException(t, ex);
	}

	/**
	 * Returns null when the context or error is null; otherwise fills SDK level, device model,
	 * package name and version from DeviceInfoProvider, plus the detail text.
	 */
	private ErrorMessage buildErrorMessage(Throwable error) {
		// sdk版本号、设备机型、游戏包名、游戏版本号、错误详细信息
		if (null != this.appContext && null != error) {
			StringBuilder errorMsgBuilder = new StringBuilder();
			errorMsgBuilder.append(error.toString());
			// The detail holds the error's toString followed by the stack frames of its cause, or
			// of the error itself when it has none, joined with no separator.
			Throwable traced = null != error.getCause() ? error.getCause() : error;
			StackTraceElement[] stackTraceElements = traced.getStackTrace();
			for (StackTraceElement stackTraceElement : stackTraceElements) {
				errorMsgBuilder.append(stackTraceElement.toString());
			}
			ErrorMessage errorMsg = new ErrorMessage();
			errorMsg.sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
			errorMsg.phoneModel = Build.MODEL;
			errorMsg.apkName = DeviceInfoProvider.INSTANCE.getApkName(this.appContext);
			errorMsg.apkVersion = DeviceInfoProvider.INSTANCE
					.getApkVersion(this.appContext);
			errorMsg.errorDetailMsg = errorMsgBuilder.toString();

			return errorMsg;
		} else {
			AppLogger.log("params is not usable");
		}
		return null;
	}

}
