/*
 * Stand-in for the TMSDK clean SDK's scan result, which no registry serves: APK files, system
 * rubbish by description, caches of installed apps and leftovers of uninstalled apps by package.
 * The selected rubbish is the suggested rubbish.
 */
package tmsdk.fg.module.cleanV2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RubbishHolder {
	private final List<RubbishEntity> mApkRubbishes = new ArrayList<RubbishEntity>();
	private final Map<String, RubbishEntity> mSystemRubbishes = new LinkedHashMap<String, RubbishEntity>();
	private final Map<String, RubbishEntity> mInstallRubbishes = new LinkedHashMap<String, RubbishEntity>();
	private final Map<String, RubbishEntity> mUnInstallRubbishes = new LinkedHashMap<String, RubbishEntity>();

	public List<RubbishEntity> getmApkRubbishes() {
		return mApkRubbishes;
	}

	public Map<String, RubbishEntity> getmSystemRubbishes() {
		return mSystemRubbishes;
	}

	public Map<String, RubbishEntity> getmInstallRubbishes() {
		return mInstallRubbishes;
	}

	public Map<String, RubbishEntity> getmUnInstallRubbishes() {
		return mUnInstallRubbishes;
	}

	List<RubbishEntity> all() {
		List<RubbishEntity> all = new ArrayList<RubbishEntity>(mApkRubbishes);
		all.addAll(mSystemRubbishes.values());
		all.addAll(mInstallRubbishes.values());
		all.addAll(mUnInstallRubbishes.values());
		return all;
	}

	public long getAllRubbishFileSize() {
		long size = 0;
		for (RubbishEntity entity : all()) {
			size += entity.getSize();
		}
		return size;
	}

	public long getSuggetRubbishFileSize() {
		long size = 0;
		for (RubbishEntity entity : all()) {
			if (entity.isSuggest()) {
				size += entity.getSize();
			}
		}
		return size;
	}

	public long getSelectedRubbishFileSize() {
		return getSuggetRubbishFileSize();
	}
}
