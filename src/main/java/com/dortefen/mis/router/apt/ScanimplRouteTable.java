package com.dortefen.mis.router.apt;

import com.dortefen.college.scanner.impl.providers.CreateQR;
import com.dortefen.college.scanner.impl.providers.OpenScannerProvider;
import com.dortefen.college.scanner.impl.providers.PopViewProvider;
import com.dortefen.college.scanner.impl.providers.ScannerCreateProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class ScanimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://scanner/openScanner", OpenScannerProvider.class);
        map.put("college://scanner/openCreateQR", ScannerCreateProvider.class);
        // The fully qualified name refers to the same CreateQR class the import brings in.
        // openCreateQR and createQR map to different classes.
        map.put("college://scanner/createQR", com.dortefen.college.scanner.impl.providers.CreateQR.class);
        map.put("college://scanner/popView", PopViewProvider.class);
    }
}
