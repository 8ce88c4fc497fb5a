/*
 * Parses adapter bundle file names of the form name-major.minor.patch[suffix].jar. Each method
 * splits the name on its first hyphen-and-three-numbers version to get the name part, the version
 * part, or a validity check.
 */
package com.torvolia.myesb.deployment.support;

public class BundleSupport {

	public static String getNameFromAdapterFileName(String adapterFileName) {

		String result = null;

		// strs[0] is the text before the first version match, or the whole name when nothing
		// matches; for "nog-een-adapter-2.3.0-x.jar" it is "nog-een-adapter" because "-een" holds
		// no digits.
		String [] strs = adapterFileName.split("-([0-9]+).([0-9]+).([0-9]+)");
		
		int beginVersionIdx = strs[0].length();
		if(beginVersionIdx>0)
			result = adapterFileName.substring(0, beginVersionIdx);
		else
			result = adapterFileName;
		return result;
	}

	/**
	 * The version is the text after the hyphen, up to the last ".jar" (any case). For example,
	 * "testadapter-1.22.333-SNAPSHOT.jar" gives "1.22.333-SNAPSHOT". The result is "x.x.x" when
	 * there is no version match or the input starts with it.
	 */
	public static String getVersionFromAdapterFileName(String adapterFileName) {

		String result  = "x.x.x";
		String [] strs = adapterFileName.split("-([0-9]+).([0-9]+).([0-9]+)");
		
		int beginVersionIdx = strs[0].length();
		// With nothing after the version, split drops the trailing empty part, so
		// "testadapter-1.22.333" has one part and yields "x.x.x".
		if(strs.length>1&&beginVersionIdx>0) {
			result = adapterFileName.substring(beginVersionIdx+1);
			result = result.substring(0,result.toLowerCase().lastIndexOf(".jar"));
		}
		return result;
	}
	
	public static boolean isValidBundleFileName(String adapterFileName) {
		
		boolean fResult = false;
		
		String [] strs = adapterFileName.split("-([0-9]+)\\.([0-9]+)\\.([0-9]+)");
		
		if(strs!=null) {

			// Exactly two parts means exactly one version match followed by text;
			// "testadapter.jar" gives one part, and a name with two versions gives three.
			if(strs.length==2) {

				// The suffix test ignores case and rejects names such as
				// "testadapter-1.22.333-SNAPSHOT.jar.org".
				if(adapterFileName.toLowerCase().endsWith(".jar")) {

					fResult = true;
				
				}
				
			}
			
		}
			
		return fResult;
		
	}

	public static void main(String args[]) {

		System.out.println(BundleSupport.getVersionFromAdapterFileName("testadapter12345678.1.1.0.jar"));
		System.out.println(BundleSupport.getNameFromAdapterFileName("testadapter12345678-1.1.0.jar"));
		System.out.println("testadapter12345678-1.1.0.jar valid? "+BundleSupport.isValidBundleFileName("testadapter12345678-1.1.0.jar"));
		System.out.println("testadapter.jar valid? "+BundleSupport.isValidBundleFileName("testadapter.jar"));
		System.out.println("testadapter-1.22.333.jar valid? "+BundleSupport.isValidBundleFileName("testadapter-1.22.333.jar"));
		System.out.println("testadapter-1.22.333-SNAPSHOT.jar valid? "+BundleSupport.isValidBundleFileName("testadapter-1.22.333-SNAPSHOT.jar"));
		System.out.println("testadapter-1.22.333-SNAPSHOT.jar.org valid? "+BundleSupport.isValidBundleFileName("testadapter-1.22.333-SNAPSHOT.jar.org"));
		System.out.println("nog-een-adapter-2.3.0-20150626142000.jar valid? "+BundleSupport.isValidBundleFileName("nog-een-adapter-2.3.0-20150626142000.jar"));

	}

}
