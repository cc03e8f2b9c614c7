/**
 * Task tables of the townsfolk.
 */
public interface InputListener {
	/** [townsperson][progress] = the tasks he gives; -1 none. */
	int[][][] TOWNSFOLK_TASKS = { { { 0 } }, { { 1 } }, { { -1 } }, { { -1 } } };
	/** [task] = {item, count} pairs the task asks for; {-1} none. */
	int[][][] TASK_ITEMS = { { { 6, 3 } }, { { -1 } } };
	/** [task] = {unit kind, count} pairs to defeat; {-1} none. */
	int[][][] TASK_TARGETS = { { { -1 } }, { { 2, 2 } } };
	/** [task] = {item, count} the task gives when it is handed in. */
	int[][] TASK_REWARDS = { { 0, 5 }, { 100, 1 } };
}
