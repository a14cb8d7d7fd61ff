/*
 * Grid cell record for PathFinder: position, search state, cost, depth, parent.
 */
package jdev;

final class PathNode {
	byte x;
	byte y;
	byte state = 0;
	int cost = 0;
	int depth = 0;
	PathNode parent = null;

	public PathNode(PathFinder finder, PathNode pathnode, byte x1, byte y1) {
		x = x1;
		y = y1;
	}
}
