/*
 * Stand-in for the TMSDK clean SDK's scan callback, which no registry serves.
 */
package tmsdk.fg.module.cleanV2;

public interface IScanTaskCallBack {
	void onScanStarted();

	void onScanFinished(RubbishHolder rubbishHolder);

	void onDirectoryChange(String dirPath, int scanedFileCount);

	void onScanError(int scanTaskId, RubbishHolder rubbishHolder);

	void onRubbishFound(RubbishEntity rubbishEntity);

	void onScanCanceled(RubbishHolder rubbishHolder);
}
