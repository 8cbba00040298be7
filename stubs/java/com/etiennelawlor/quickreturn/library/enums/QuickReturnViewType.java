// Stand-in for the modified QuickReturn library the app was built with, which no registry serves.
// Written from the app's calls only: the kind of quick-return view; the app uses HEADER alone.
package com.etiennelawlor.quickreturn.library.enums;

public enum QuickReturnViewType {
    HEADER
}
