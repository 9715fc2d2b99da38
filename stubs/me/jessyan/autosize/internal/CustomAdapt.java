// Stand-in for me.jessyan:autosize (AndroidAutoSize, served by no registry here): the interface an
// activity implements to give its own screen-adaptation design size. Nothing adapts density here.
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    /**
     * true to adapt on the screen width, false on the height.
     */
    boolean isBaseOnWidth();

    /**
     * The design size in dp along the chosen side; 0 keeps the global design size.
     */
    float getSizeInDp();
}
