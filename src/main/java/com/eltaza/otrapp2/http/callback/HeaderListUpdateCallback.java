/*
 * ProgressCallback that also hands over an EpgEntry list through onHeaderList.
 */
package com.eltaza.otrapp2.http.callback;

import com.eltaza.otrapp2.pojo.EpgEntry;

import java.util.List;

public interface HeaderListUpdateCallback extends ProgressCallback {
    void onHeaderList(List<EpgEntry> headerList);
}
