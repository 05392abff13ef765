// Stand-in for AutoSize's CustomAdapt (not served here): the screen's own design size; nothing reads it in this build.
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    boolean isBaseOnWidth();

    float getSizeInDp();
}
