/*
 * Stand-in for the LinearSLM section layout of the superslim library, which no registry serves. Only
 * its id is used: items carrying it take one full-width row each (see LayoutManager).
 */
package com.tonicartos.superslim;

public class LinearSLM {
    public static final int ID = 0;
}
