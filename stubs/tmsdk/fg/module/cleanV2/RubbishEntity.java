/*
 * Stand-in for the TMSDK clean SDK's rubbish entry, which no registry serves: one kind of rubbish
 * of one owner, with its paths and their size in bytes.
 */
package tmsdk.fg.module.cleanV2;

import java.util.ArrayList;
import java.util.List;

public class RubbishEntity {
	public static final int TYPE_SYSTEM = 0;
	public static final int TYPE_INSTALL = 1;
	public static final int TYPE_APK = 2;
	public static final int TYPE_UNINSTALL = 3;

	private final int mRubbishType;
	private final String mDescription;
	private final String mPackageName;
	private final String mAppName;
	private final boolean mSuggest;
	private final List<String> mRubbishKey = new ArrayList<String>();
	private long mSize;

	RubbishEntity(int rubbishType, String description, String packageName, String appName, boolean suggest) {
		mRubbishType = rubbishType;
		mDescription = description;
		mPackageName = packageName;
		mAppName = appName;
		mSuggest = suggest;
	}

	void add(String path, long size) {
		if (!mRubbishKey.contains(path)) {
			mRubbishKey.add(path);
		}
		mSize += size;
	}

	public long getSize() {
		return mSize;
	}

	public String getAppName() {
		return mAppName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public int getRubbishType() {
		return mRubbishType;
	}

	public String getDescription() {
		return mDescription;
	}

	public List<String> getRubbishKey() {
		return mRubbishKey;
	}

	public boolean isSuggest() {
		return mSuggest;
	}
}
