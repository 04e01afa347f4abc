/*
 * Stand-in for the TMSDK clean SDK's manager factory, which no registry serves: one manager of
 * each class, made once the SDK is initialised.
 */
package tmsdk.fg.creator;

import java.util.HashMap;
import java.util.Map;

import tmsdk.common.TMSDKContext;

public class ManagerCreatorF {
	private static final Map<Class<?>, Object> sManagers = new HashMap<Class<?>, Object>();

	public static synchronized <T> T getManager(Class<T> managerClass) {
		if (!TMSDKContext.isInitialized()) {
			return null;
		}
		Object manager = sManagers.get(managerClass);
		if (null == manager) {
			try {
				manager = managerClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				TMSDKContext.log("can't create " + managerClass.getName() + ": " + e);
				return null;
			}
			sManagers.put(managerClass, manager);
		}
		return managerClass.cast(manager);
	}
}
