/*
 * Stand-in for the TMSDK clean SDK's rule-update callback, which no registry serves.
 */
package tmsdk.fg.module.cleanV2;

public interface IUpdateCallBack {
	void updateEnd(int result);
}
