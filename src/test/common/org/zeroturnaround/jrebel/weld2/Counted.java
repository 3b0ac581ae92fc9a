/*
 * A plain bean class for the tests, outside Weld's own packages (which Weld vetoes).
 */
package org.zeroturnaround.jrebel.weld2;

public class Counted {
}
