package com.dorvira.aycoreengine;

import static com.dorvira.aycoreengine.AYResult.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the jobs through AYCoreEngine with the stand-in module of stubs/ loaded, on module and data
// folders copied from stubs/. Each test starts and stops the engine itself.
public class AYCoreEngineTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private AYCoreEngine engine = new AYCoreEngine();
	private File module, data;

	@Before
	public void setUp() throws Exception {
		assertEquals(AY_SUCCESS, engine.LoadJniModule("stubs/libaycoreengine.so"));
		module = temp.newFolder("module");
		data = temp.newFolder("data");
		Files.copy(new File("stubs/module/version").toPath(), new File(module, "version").toPath());
		Files.copy(new File("stubs/data/signatures").toPath(), new File(data, "signatures").toPath());
	}

	@After
	public void tearDown() {
		engine.UnLoad();
		engine.Uninitialize();
		engine.TerminateService();
	}

	private void start() {
		assertEquals(AY_SUCCESS, engine.LoadModule(module.getPath()));
		assertEquals(AY_SUCCESS, engine.Initialize(module.getPath(), data.getPath(), null));
		assertEquals(AY_SUCCESS, engine.LoadEngine());
	}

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
		assertEquals(AY_NOT_INITIALIZED, engine.Initialize(module.getPath(), data.getPath(), null));
		assertEquals(AY_LOAD_FAIL, engine.LoadModule(data.getPath()));
		assertEquals(AY_SUCCESS, engine.LoadModule(module.getPath()));
		assertEquals(AY_NOT_INITIALIZED, engine.LoadEngine());
		assertEquals(AY_INVALID_ARGUMENT, engine.Initialize(module.getPath(), data.getPath() + "/none", null));
		assertEquals(AY_SUCCESS, engine.Initialize(module.getPath(), module.getPath(), null));
		assertEquals(AY_DB_ERROR, engine.LoadEngine());
		assertEquals(AY_SUCCESS, engine.Initialize(module.getPath(), data.getPath(), null));
		assertEquals(AY_SUCCESS, engine.LoadEngine());
		assertEquals(AY_SUCCESS, engine.UnLoad());
		assertEquals(AY_SUCCESS, engine.Uninitialize());
		assertEquals(AY_SUCCESS, engine.TerminateService());
		assertEquals(AY_NOT_INITIALIZED, engine.TerminateService());
	}

	@Test
	public void scannerInstancesHaveTheirOwnHandles() throws Exception {
		String virus = file("virus", "AYTEST-VIRUS");
		assertNull(engine.CreateScannerInstance());
		start();
		ScannerInstance first = engine.CreateScannerInstance(), second = engine.CreateScannerInstance();
		first.Release();
		assertEquals(AY_INVALID_SCANNER, first.ScanFile(virus, new AYDetectItem()));
		assertEquals(AY_MALWARE_DETECTED, second.ScanFile(virus, new AYDetectItem()));
		engine.UnLoad();
		engine.LoadEngine();
		assertEquals(AY_INVALID_SCANNER, second.ScanFile(virus, new AYDetectItem()));
	}

	@Test
	public void scanFileFindsTheFirstSignature() throws Exception {
		String virus = file("virus", "head AYTEST-VIRUS AYTEST-ADWARE tail");
		start();
		ScannerInstance scanner = engine.CreateScannerInstance();
		AYDetectItem item = new AYDetectItem();
		assertEquals(AY_MALWARE_DETECTED, scanner.ScanFile(virus, item));
		assertEquals(virus, item.filePath);
		assertEquals("Test.Virus.A", item.malwareName);
		assertEquals(AYCategoryType.AY_CATEGORY_TYPE_VIRUS, item.category);
		assertEquals(AYCategoryRiskType.AY_RISK_HIGH, item.risk);
		assertEquals(AYDetectItemType.AY_ITEM_TYPE_FILE, item.itemType);
		assertFalse(engine.IsScanning());
		assertEquals(AY_MALWARE_NOT_DETECTED, scanner.ScanFile(file("clean", "AYTEST"), item));
		assertEquals(AY_FAIL_OPEN_FILE, scanner.ScanFile(virus + ".missing", item));
	}

	@Test
	public void detectionIsDescribed() throws Exception {
		start();
		AYDetectItem item = new AYDetectItem();
		int result = engine.CreateScannerInstance().ScanFile(file("adware", "AYTEST-ADWARE"), item);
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
		assertEquals(AY_CLEAN_SUCCESS, engine.CleanFile(virus));
		assertFalse(new File(virus).exists());
		assertEquals(AY_MALWARE_NOT_DETECTED, engine.CreateScannerInstance().CleanFile(clean));
		assertTrue(new File(clean).exists());
		assertEquals(AY_FAIL_OPEN_FILE, engine.CleanFile(virus));
	}

	@Test
	public void heuristicOptionGatesHeuristicSignatures() throws Exception {
		String suspect = file("suspect", "AYTEST-HEURISTIC");
		start();
		ScannerInstance scanner = engine.CreateScannerInstance();
		assertEquals(AYOptionValue.AY_OPTION_VALUE_DISABLE, engine.GetOption(AYOptionType.AY_OPTION_SCAN_HEURISTIC));
		assertEquals(AY_MALWARE_NOT_DETECTED, scanner.ScanFile(suspect, new AYDetectItem()));
		assertEquals(AY_SUCCESS, engine.SetOption(AYOptionType.AY_OPTION_SCAN_HEURISTIC, AYOptionValue.AY_OPTION_VALUE_ENABLE));
		assertEquals(AYOptionValue.AY_OPTION_VALUE_ENABLE, engine.GetOption(AYOptionType.AY_OPTION_SCAN_HEURISTIC));
		assertEquals(AY_MALWARE_DETECTED, scanner.ScanFile(suspect, new AYDetectItem()));
		assertEquals(AY_INVALID_ARGUMENT, engine.SetOption(AYOptionType.AY_OPTION_SCAN_HEURISTIC, AYOptionValue.AY_OPTION_VALUE_INVALID));
		assertEquals(AY_INVALID_ARGUMENT, engine.SetOption(2, AYOptionValue.AY_OPTION_VALUE_ENABLE));
	}

	@Test
	public void productVersionIsAppended() throws Exception {
		StringBuilder version = new StringBuilder("v");
		assertEquals(AY_NOT_INITIALIZED, engine.GetProductVersion(version));
		start();
		assertEquals(AY_SUCCESS, engine.GetProductVersion(version));
		assertEquals("v" + Files.readAllLines(new File(module, "version").toPath()).get(0), version.toString());
	}

	@Test
	public void updateDownloadsAndPatches() throws Exception {
		File server = new File(System.getenv("AY_UPDATE_SERVER"));
		new File(server, "signatures").delete();
		new File(server, "version").delete();
		server.delete();
		String worm = file("worm", "AYTEST-WORM");
		start();
		ScannerInstance scanner = engine.CreateScannerInstance();
		assertEquals(AY_FAIL_CONNECT, engine.UpdateFileDownload(AYUpdateType.AY_UPDATE_TYPE_ALL));
		server.mkdirs();
		Files.write(new File(server, "signatures").toPath(), "Test.Worm.D\t0x4\t2\tAYTEST-WORM\n".getBytes());
		Files.write(new File(server, "version").toPath(), "2.0.0\n".getBytes());
		assertEquals(AY_INVALID_ARGUMENT, engine.UpdateFileDownload(4));
		assertEquals(AY_SUCCESS, engine.UpdateFileDownload(AYUpdateType.AY_UPDATE_TYPE_DB));
		assertEquals(AY_MALWARE_NOT_DETECTED, scanner.ScanFile(worm, new AYDetectItem()));
		assertEquals(AY_SUCCESS, engine.UpdateFilePatch(AYUpdatePatchPermission.AY_PATCH_ALLOW_ENGINE_RELOAD));
		assertEquals(AY_MALWARE_DETECTED, scanner.ScanFile(worm, new AYDetectItem()));
		assertEquals(AY_SUCCESS, engine.UpdateFileDownload(AYUpdateType.AY_UPDATE_TYPE_MODULE));
		assertEquals(AY_SUCCESS, engine.UpdateFilePatch(AYUpdatePatchPermission.AY_PATCH_ALLOW_NONE));
		StringBuilder version = new StringBuilder();
		engine.GetProductVersion(version);
		assertEquals("2.0.0", version.toString());
		new File(server, "version").delete();
		assertEquals(AY_FAIL_COPY_FILE, engine.UpdateFileDownload(AYUpdateType.AY_UPDATE_TYPE_ALL));
	}

	@Test
	public void licenceServerRefuses() {
		assertEquals(AY_INVALID_ARGUMENT, engine.RegisterLicense("sn", "", "sn", "pw"));
		assertEquals(AY_INVALID_ARGUMENT, engine.RegisterLicense("sn", "pw", null, "pw"));
		assertEquals(AY_LICENSE_NOT_REGISTERED, engine.RegisterLicense("sn", "pw", "sn", "pw"));
		assertEquals(AY_LICENSE_NOT_REGISTERED, engine.GetLicenseInformation(new Integer(0)));
	}
}
