/*
 * Exercises AYCoreEngine through JUnit 4 tests, with each test getting its own copies of the
 * module version file and the data signatures file in a temporary folder. setUp loads the JNI
 * library and copies the files, the start helper runs LoadModule, Initialize and LoadEngine, and
 * tearDown unloads, uninitializes and terminates. The tests cover start-up order and its error
 * codes, scanner handles, scanning and cleaning, the heuristic option, versions and updates,
 * licence calls and the quarantine lifecycle.
 */
package com.dorvira.aycoreengine;

import static com.dorvira.aycoreengine.AYResult.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class AYCoreEngineTest {
	/**
	 * The rule creates a fresh folder before each test and deletes it afterwards, so scanned,
	 * cleaned and quarantined files do not carry over between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private AYCoreEngine engine = new AYCoreEngine();
	private String module, data;
	private AYDetectItem item = new AYDetectItem();

	@Before
	public void setUp() throws Exception {
		// The copies let tests delete or patch module and data files without touching the
		// originals under stubs/.
		assertEquals(AY_SUCCESS, engine.LoadJniModule("stubs/libaycoreengine.so"));
		module = temp.newFolder("module").getPath();
		data = temp.newFolder("data").getPath();
		Files.copy(Paths.get("stubs/module/version"), Paths.get(module, "version"));
		Files.copy(Paths.get("stubs/data/signatures"), Paths.get(data, "signatures"));
	}

	@After
	public void tearDown() {
		// tearDown also runs for tests that never started the engine, so its return codes are
		// ignored.
		engine.UnLoad();
		engine.Uninitialize();
		engine.TerminateService();
	}

	/**
	 * The order matters: LoadEngine before Initialize gives AY_NOT_INITIALIZED, as
	 * startAndStopInOrder shows.
	 */
	private void start() {
		assertEquals(AY_SUCCESS, engine.LoadModule(module));
		assertEquals(AY_SUCCESS, engine.Initialize(module, data, null));
		assertEquals(AY_SUCCESS, engine.LoadEngine());
	}

	/**
	 * Writes the text in the platform default charset, and overwrites any earlier file of the same
	 * name.
	 */
	private String file(String name, String text) throws Exception {
		File f = new File(temp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	@Test
	public void loadJniModuleFailsOnBadPath() {
		assertEquals(AY_FAIL, engine.LoadJniModule("stubs/missing.so"));
	}

	@Test
	public void startAndStopInOrder() {
		// The data folder holds no version file, so loading it as a module fails. A missing data
		// folder is refused at Initialize. The module folder is accepted as data, but LoadEngine
		// then reports AY_DB_ERROR because that folder has no signatures. A second Initialize
		// replaces the paths.
		assertEquals(AY_LOAD_FAIL, engine.LoadModule(data));
		assertEquals(AY_SUCCESS, engine.LoadModule(module));
		assertEquals(AY_NOT_INITIALIZED, engine.LoadEngine());
		assertEquals(AY_INVALID_ARGUMENT, engine.Initialize(module, data + "/none", null));
		assertEquals(AY_SUCCESS, engine.Initialize(module, module, null));
		assertEquals(AY_DB_ERROR, engine.LoadEngine());
		assertEquals(AY_SUCCESS, engine.Initialize(module, data, null));
		assertEquals(AY_SUCCESS, engine.LoadEngine());
		assertEquals(AY_SUCCESS, engine.UnLoad());
		assertEquals(AY_SUCCESS, engine.Uninitialize());
		assertEquals(AY_SUCCESS, engine.TerminateService());
	}

	@Test
	public void scannerInstancesHaveTheirOwnHandles() throws Exception {
		String virus = file("virus", "AYTEST-VIRUS");
		// Before start, no scanner can be made. Releasing one scanner leaves the other usable.
		// UnLoad followed by LoadEngine invalidates the surviving scanner as well.
		assertNull(engine.CreateScannerInstance());
		start();
		ScannerInstance first = engine.CreateScannerInstance(), second = engine.CreateScannerInstance();
		first.Release();
		assertEquals(AY_INVALID_SCANNER, first.ScanFile(virus, item));
		assertEquals(AY_MALWARE_DETECTED, second.ScanFile(virus, item));
		engine.UnLoad();
		engine.LoadEngine();
		assertEquals(AY_INVALID_SCANNER, second.ScanFile(virus, item));
	}

	@Test
	public void scanFileFindsTheFirstSignature() throws Exception {
		// With both patterns present, the item names the virus, whose pattern comes first, and it
		// records the scanned path. IsScanning is false once ScanFile returns. "AYTEST" alone is
		// clean, and a missing file gives AY_FAIL_OPEN_FILE rather than a clean result.
		String virus = file("virus", "head AYTEST-VIRUS AYTEST-ADWARE tail");
		start();
		ScannerInstance scanner = engine.CreateScannerInstance();
		assertEquals(AY_MALWARE_DETECTED, scanner.ScanFile(virus, item));
		assertEquals(virus, item.filePath);
		assertEquals("Test.Virus.A", item.malwareName);
		assertFalse(engine.IsScanning());
		assertEquals(AY_MALWARE_NOT_DETECTED, scanner.ScanFile(file("clean", "AYTEST"), item));
		assertEquals(AY_FAIL_OPEN_FILE, scanner.ScanFile(virus + ".missing", item));
	}

	@Test
	public void detectionIsDescribed() throws Exception {
		start();
		int result = engine.CreateScannerInstance().ScanFile(file("adware", "AYTEST-ADWARE"), item);
		// Succeeded holds for the result of a scan that found adware, so it means the call worked,
		// not that the file is clean.
		assertTrue(Succeeded(result));
		assertEquals("AdWare", item.CategoryString());
		assertEquals("low", item.RiskString());
		assertEquals("File", item.ItemTypeString());
		assertTrue(Failed(AY_FAIL_OPEN_FILE));
	}

	@Test
	public void cleanFileDeletesOnlyInfectedFiles() throws Exception {
		String virus = file("virus", "AYTEST-VIRUS"), clean = file("clean", "clean");
		start();
		// Cleaning an infected file deletes it. A clean file stays in place, and cleaning the
		// already deleted path gives AY_FAIL_OPEN_FILE.
		assertEquals(AY_CLEAN_SUCCESS, engine.CleanFile(virus));
		assertFalse(new File(virus).exists());
		assertEquals(AY_MALWARE_NOT_DETECTED, engine.CreateScannerInstance().CleanFile(clean));
		assertTrue(new File(clean).exists());
		assertEquals(AY_FAIL_OPEN_FILE, engine.CleanFile(virus));
	}

	@Test
	public void heuristicOptionGatesHeuristicSignatures() throws Exception {
		String suspect = file("suspect", "AYTEST-HEURISTIC");
		int heuristic = AYOptionType.AY_OPTION_SCAN_HEURISTIC;
		start();
		ScannerInstance scanner = engine.CreateScannerInstance();
		// Heuristic scanning starts disabled. The same scanner sees the change made through the
		// engine without being recreated.
		assertEquals(AYOptionValue.AY_OPTION_VALUE_DISABLE, engine.GetOption(heuristic));
		assertEquals(AY_MALWARE_NOT_DETECTED, scanner.ScanFile(suspect, item));
		assertEquals(AY_SUCCESS, engine.SetOption(heuristic, AYOptionValue.AY_OPTION_VALUE_ENABLE));
		assertEquals(AYOptionValue.AY_OPTION_VALUE_ENABLE, engine.GetOption(heuristic));
		assertEquals(AY_MALWARE_DETECTED, scanner.ScanFile(suspect, item));
		assertEquals(AY_INVALID_ARGUMENT, engine.SetOption(heuristic, AYOptionValue.AY_OPTION_VALUE_INVALID));
		assertEquals(AY_INVALID_ARGUMENT, engine.SetOption(2, AYOptionValue.AY_OPTION_VALUE_ENABLE));
	}

	@Test
	public void productVersionIsAppended() throws Exception {
		// GetProductVersion appends to the builder rather than replacing its content.
		StringBuilder version = new StringBuilder("v");
		start();
		assertEquals(AY_SUCCESS, engine.GetProductVersion(version));
		assertEquals("v1.0.0", version.toString());
	}

	@Test
	public void updateDownloadsAndPatches() throws Exception {
		// The update source is the directory named by the AY_UPDATE_SERVER environment variable.
		// Removing it first makes the first download fail with AY_FAIL_CONNECT.
		File server = new File(System.getenv("AY_UPDATE_SERVER"));
		new File(server, "signatures").delete();
		new File(server, "version").delete();
		server.delete();
		String worm = file("worm", "AYTEST-WORM");
		start();
		ScannerInstance scanner = engine.CreateScannerInstance();
		assertEquals(AY_FAIL_CONNECT, engine.UpdateFileDownload(AYUpdateType.AY_UPDATE_TYPE_ALL));
		server.mkdirs();
		// A download only stages files: the worm stays undetected until UpdateFilePatch applies
		// the new signature, and the existing scanner then detects it. A module download patched
		// with AY_PATCH_ALLOW_NONE still changes the version to the server's 2.0.0, with nothing
		// prefixed because the builder starts empty.
		Files.write(new File(server, "signatures").toPath(), "Test.Worm.D\t0x4\t2\tAYTEST-WORM\n".getBytes());
		Files.write(new File(server, "version").toPath(), "2.0.0\n".getBytes());
		assertEquals(AY_SUCCESS, engine.UpdateFileDownload(AYUpdateType.AY_UPDATE_TYPE_DB));
		assertEquals(AY_MALWARE_NOT_DETECTED, scanner.ScanFile(worm, item));
		assertEquals(AY_SUCCESS, engine.UpdateFilePatch(AYUpdatePatchPermission.AY_PATCH_ALLOW_ENGINE_RELOAD));
		assertEquals(AY_MALWARE_DETECTED, scanner.ScanFile(worm, item));
		assertEquals(AY_SUCCESS, engine.UpdateFileDownload(AYUpdateType.AY_UPDATE_TYPE_MODULE));
		assertEquals(AY_SUCCESS, engine.UpdateFilePatch(AYUpdatePatchPermission.AY_PATCH_ALLOW_NONE));
		StringBuilder version = new StringBuilder();
		engine.GetProductVersion(version);
		assertEquals("2.0.0", version.toString());
	}

	@Test
	public void licenceServerRefuses() {
		// These calls run without start. An empty or null argument is refused first; with all four
		// given, the answer is AY_LICENSE_NOT_REGISTERED.
		assertEquals(AY_INVALID_ARGUMENT, engine.RegisterLicense("sn", "", "sn", "pw"));
		assertEquals(AY_INVALID_ARGUMENT, engine.RegisterLicense("sn", "pw", null, "pw"));
		assertEquals(AY_LICENSE_NOT_REGISTERED, engine.RegisterLicense("sn", "pw", "sn", "pw"));
		assertEquals(AY_LICENSE_NOT_REGISTERED, engine.GetLicenseInformation(new Integer(0)));
	}

	/**
	 * Adding moves the file away from its path and fills in the item's key, which later
	 * enumeration, restore and delete rely on.
	 */
	private AYQuarantineItem quarantine(String path, String malwareName) {
		AYQuarantineItem item = new AYQuarantineItem();
		item.itemPath = path;
		item.malwareName = malwareName;
		assertEquals(AY_SUCCESS, engine.QuarantineItemAdd(item));
		assertFalse(new File(path).exists());
		return item;
	}

	@Test
	public void quarantineAddEnumerateRestoreDelete() throws Exception {
		String virus = file("virus", "AYTEST-VIRUS"), adware = file("adware", "AYTEST-ADWARE");
		start();
		AYQuarantineItem first = quarantine(virus, "Test.Virus.A"), second = quarantine(adware, "Test.Adware.B");
		// Adding the same item again fails because its file is already gone.
		assertEquals(AY_FAIL_OPEN_FILE, engine.QuarantineItemAdd(first));
		Integer handle = new Integer(0);
		AYQuarantineItem found = new AYQuarantineItem();
		for (AYQuarantineItem added : new AYQuarantineItem[] { first, second }) {
			// Entries come back in the order they were added, and the same Integer serves as the
			// handle for every enumeration call.
			assertEquals(AY_SUCCESS, added == first ? engine.QuarantineEnumFirst(handle, found) : engine.QuarantineEnumNext(handle, found));
			assertEquals(added.itemPath, found.itemPath);
			assertEquals(added.malwareName, found.malwareName);
			assertEquals(added.itemKey.quarantineTime, found.itemKey.quarantineTime);
			assertEquals(added.itemKey.index, found.itemKey.index);
		}
		assertEquals(AY_END_OF_LIST, engine.QuarantineEnumNext(handle, found));
		assertEquals(AY_SUCCESS, engine.QuarantineEnumClose(handle));
		// Restore puts the original content back at the original path. Deleting an entry twice is
		// refused, and afterwards the quarantine folder holds only its list file.
		assertEquals(AY_SUCCESS, engine.QuarantineItemRestore(first.itemKey));
		assertEquals("AYTEST-VIRUS", new String(Files.readAllBytes(Paths.get(virus))));
		assertEquals(AY_SUCCESS, engine.QuarantineItemDel(second.itemKey));
		assertEquals(AY_INVALID_ARGUMENT, engine.QuarantineItemDel(second.itemKey));
		assertArrayEquals(new String[] { "list" }, new File(data, "quarantine").list());
		assertEquals(AY_END_OF_LIST, engine.QuarantineEnumFirst(handle, found));
	}
}
