/*
 * Stand-in for the TMSDK clean SDK's config callback, which no registry serves: it gets the SDK's
 * default settings and returns the settings the SDK keeps.
 */
package tmsdk.common;

import java.util.HashMap;
import java.util.Map;

public interface ITMSApplicaionConfig {
	HashMap<String, String> config(Map<String, String> preConfig);
}
