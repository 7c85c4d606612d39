import com.dorvira.aycoreengine.*;

// Scans the files named on the command line with the stand-in engine of stubs/ and prints a line
// for each: the path, the result code and, for a detection, what was found.
public class ScanFiles {
	public static void main(String[] args) {
		AYCoreEngine engine = new AYCoreEngine();
		// The four start steps must run in this order, and the first one that fails skips the rest
		// and ends the process with status 1.
		if (engine.LoadJniModule("stubs/libaycoreengine.so") != AYResult.AY_SUCCESS
				|| engine.LoadModule("stubs/module") != AYResult.AY_SUCCESS
				|| engine.Initialize("stubs/module", "stubs/data", null) != AYResult.AY_SUCCESS
				|| engine.LoadEngine() != AYResult.AY_SUCCESS) {
			System.err.println("The engine did not start");
			System.exit(1);
		}
		ScannerInstance scanner = engine.CreateScannerInstance();
		for (String path : args) {
			AYDetectItem item = new AYDetectItem();
			int result = scanner.ScanFile(path, item);
			String line = path + "\t" + result;
			if (result == AYResult.AY_MALWARE_DETECTED)
				line += "\t" + item.malwareName + "\t" + item.CategoryString() + "\t" + item.RiskString() + "\t" + item.ItemTypeString();
			System.out.println(line);
		}
		// Release the scanner before unloading, since unloading invalidates every scanner handle.
		scanner.Release();
		engine.UnLoad();
		engine.Uninitialize();
		engine.TerminateService();
	}
}
