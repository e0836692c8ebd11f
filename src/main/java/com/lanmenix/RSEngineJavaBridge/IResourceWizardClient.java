/*
 * Start and the two outcomes frame the work, progress updates come between them, and
 * StoreResourcePackageInfo says where each package lies in its container file.
 */
package com.lanmenix.RSEngineJavaBridge;

/**
 * Told of the resource wizard's progress and outcome.
 */
public interface IResourceWizardClient {
	public void OnResourceWizardStart();
	public void OnResourceWizardSuccess();
	public void OnResourceWizardFail(String message);
	public void DisplayUnpackingProgress(String archive, String file, float progress);
	public void DisplayErasingProgress(String directory);
	public void StoreResourcePackageInfo(int index, String containerFileName, int startOffset, int size);
}
