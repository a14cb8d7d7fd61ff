/*
 * Finds a shortest route across a grid of cells in A* style. The constructor allocates one
 * PathNode per cell and a flags grid whose bit 0 marks blocked cells. markObstacles fills that
 * grid from a tile map, and setObstacle and clearObstacle change single cells. findPath resets
 * every node, expands from the start through a cost-sorted open list using the given direction
 * offsets, and leaves the route in path as byte[]{x, y} steps. Node state is 0 for unvisited, 1
 * for open and 2 for closed. Coordinates and grid loops use bytes, so width and height must stay
 * within 127.
 */
package jdev;

import java.util.Vector;

public final class PathFinder {
	private byte goalX = 0;
	private byte goalY = 0;
	Vector openList;
	Vector closedList;
	Vector path;
	private PathNode current;
	private PathNode[][] nodes;
	private byte[][] directions;
	private int[][] flags;
	private GameCanvas host;

	public PathFinder(GameCanvas game, byte xstart, byte ystart, byte xend, byte yend, byte[][] searchDirections, int width, int height) {
		host = game;
		directions = searchDirections;
		flags = new int[height][width]; // bit 0 marks a blocked cell

		openList = new Vector(10);
		closedList = new Vector(10);
		path = new Vector();

		nodes = new PathNode[flags.length][flags[0].length];
		// x is the column and y the row; cells are indexed [y][x] throughout.
		for (byte row = 0; row < flags.length; row = (byte) (row + 1)) {
			for (byte col = 0; col < flags[0].length; col = (byte) (col + 1)) {
				nodes[row][col] = new PathNode(this, null, col, row);
			}

		}

		current = new PathNode(this, null, (byte) 0, (byte) 0);
	}

	final void markObstacles(int[][] tileMap) {
		// Border rows and columns are skipped, so they keep only flags set through setObstacle.
		for (int i = 1; i < tileMap.length - 1; i++) {
			for (int j = 1; j < tileMap[0].length - 1; j++) {
				int tileType;
				// The tile value is shifted by mapParams[1], masked by tileMasks[0] and doubled. A
				// masked value of 0 gives 0 and blocks the cell. A masked value of 3 gives 6, and
				// that cell is blocked when the low four bits of tileAttrs[5] are nonzero.
				if ((tileType = (tileMap[i][j] >> host.mapParams[1] & host.tileMasks[0]) << 1) < 2) {
					flags[i][j] |= 1;
				} else if ((host.tileAttrs[tileType - 1] & 0xf) != 0) {
					flags[i][j] |= 1;
				}
			}
		}
	}

	final void setObstacle(int x, int y) {
		flags[y][x] |= 1;
	}

	final void clearObstacle(int x, int y) {
		flags[y][x] &= ~1;
	}

	final void findPath(byte xStart, byte yStart, byte xEnd, byte yEnd, byte[][] searchDirections) {
		path.removeAllElements();
		openList.removeAllElements();
		closedList.removeAllElements();
		goalX = xEnd;
		goalY = yEnd;
		directions = searchDirections;
		// Clears parents and states left from the previous search; obstacle bits in flags are
		// kept.
		for (byte row = 0; row < flags.length; row = (byte) (row + 1)) {
			for (byte col = 0; col < flags[0].length; col = (byte) (col + 1)) {
				nodes[row][col].parent = null;
				nodes[row][col].x = col;
				nodes[row][col].y = row;
				nodes[row][col].state = 0;
			}

		}

		// The start is a fresh node with depth 0 and no parent, not the grid node for its cell,
		// and its null parent ends the walk below. When the start cell is the goal, the goal's
		// grid node stays unvisited and path stays empty.
		current = new PathNode(this, null, xStart, yStart);
		current.cost = 2147483647;
		addToOpen(current);
		do {
			if (current.x == goalX && current.y == goalY) {
				if (current.state != 2) {
					current.state = 2;
					closedList.addElement(current);
				}
				break;
			}
			for (int dir = 0; dir < directions.length; dir++) {
				byte nx = (byte) (directions[dir][0] + current.x);
				byte ny = (byte) (directions[dir][1] + current.y);
				if (nx < 0 || nx >= flags[0].length)
					continue;
				if (ny < 0 || ny >= flags.length)
					continue;
				// Offsets that land on the current cell or on a blocked cell are skipped.
				if (nx == current.x && ny == current.y
						|| (flags[ny][nx] & 1) == 1) {
					continue;
				}
				PathNode neighbor;
				if ((neighbor = nodes[ny][nx]).state == 2) {
					continue;
				}
				if (neighbor.state == 0) {
					neighbor.state = 1;
					neighbor.parent = current;
					updateCost(neighbor);
					addToOpen(neighbor);
				} else {
					// An open neighbour is re-parented to current and keeps that parent only if
					// its cost does not rise. It is then reinserted so the open list stays sorted.
					PathNode oldParent = neighbor.parent;
					neighbor.parent = current;
					int oldCost = neighbor.cost;
					updateCost(neighbor);
					if (neighbor.cost > oldCost) {
						neighbor.parent = oldParent;
						updateCost(neighbor);
					} else {
						openList.removeElement(neighbor);
						addToOpen(neighbor);
					}
				}
			}

			// An empty open list after expansion means the goal was not reached; otherwise the
			// cheapest open node becomes current.
			openList.removeElement(current);
			if (openList.size() == 0) {
				break;
			}
			closedList.addElement(current);
			current.state = 2;
			current = openList.size() == 0 ? null : (PathNode) openList
					.elementAt(0);
		} while (true);
		// The route is read back from the goal through its parents and excludes the start. With
		// 4-way offsets, start (0,0) and goal (2,0) give [(1,0), (2,0)].
		PathNode node = nodes[goalY][goalX];
		if (nodes[goalY][goalX].state != 2) {
			return;
		}
		while (node.parent != null) {
			path.insertElementAt(new byte[]{node.x, node.y}, 0);
			node = node.parent;
		}
	}

	/**
	 * A node is inserted before the first entry whose cost is not lower, so it goes ahead of
	 * equal-cost entries. For example, costs [3,5,5,7] plus a new 5 place it at index 1.
	 */
	private void addToOpen(PathNode node) {
		node.state = 1;
		// The list stays ordered by cost, so the head is always a cheapest entry.
		if (openList.size() == 0) {
			openList.addElement(node);
		} else {
			PathNode head = (PathNode) openList.elementAt(0);
			if (node.cost <= head.cost) {
				openList.insertElementAt(node, 0);
			} else {
				int i = 1;
				while (i < openList.size() && ((PathNode) openList.elementAt(i)).cost < node.cost)
					i++;
				openList.insertElementAt(node, i);
			}
		}
	}

	/**
	 * Cost is the number of steps from the start plus the Manhattan distance to the goal. For
	 * example, depth 3 at (2,1) with goal (5,5) gives 3 + 3 + 4 = 10.
	 */
	private void updateCost(PathNode node) {
		int heuristic = Math.abs(Math.abs(node.x - goalX)
				+ Math.abs(node.y - goalY));
		node.depth = node.parent.depth + 1;
		node.cost = node.depth + heuristic;
	}
}
