/*
 * Stand-in for the TMSDK clean SDK's clean callback, which no registry serves.
 */
package tmsdk.fg.module.cleanV2;

public interface ICleanTaskCallBack {
	void onCleanStarted();

	void onCleanProcessChange(int percent, String path);

	void onCleanFinished();

	void onCleanError(int errorCode);

	void onCleanCanceled();
}
