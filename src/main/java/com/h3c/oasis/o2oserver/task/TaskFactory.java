package com.h3c.oasis.o2oserver.task;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务工厂
 *
 */
public class TaskFactory {

    /**
     * Placeholder current task so a new thread never begins with a null currentTask.
     */
    static Task emptyTask() {
        return new Task("empty", new TaskData() {
            @Override
            public String getMark() {
                return "empty";
            }
        }, new TaskCommandAdapter<Task>());
    }

    /**
     * 创建单个任务
     * 
     * @param mark
     *            任务(队列)标识
     * @param taskData
     *            任务对象，需要实现 TaskData 接口
     * @param command
     *            执行的命令
     * @return 任务
     */
    public static Task createTask(String mark, TaskData taskData, TaskCommand<Task> command) {
        return new Task(mark, taskData, command);
    }

    /**
     * 批量创建任务
     * 
     * @param mark
     *            任务(队列)标识
     * @param taskDatas
     *            任务数据列表
     * @param command
     *            执行的命令
     * @return 任务列表
     */
    public static List<Task> createTasks(String mark, List<TaskData> taskDatas, TaskCommand<Task> command) {
        List<Task> list = new ArrayList<Task>(taskDatas.size());
        for (TaskData data : taskDatas) {
            list.add(createTask(mark, data, command));
        }
        return list;
    }

    /**
     * 批量创建异步批量任务
     * 
     * @param mark
     *            任务(队列)标识
     * @param taskDatas
     *            任务数据列表
     * @param command
     *            执行的命令
     * @return 任务列表
     */
    public static List<Task> createAsyncTasks(String mark, List<TaskData> taskDatas, TaskCommand<Task> command) {
        int size = taskDatas.size();

        AsyncBatchCommand<Task> asyncTasks = new AsyncBatchCommand<Task>(size, command);
        List<Task> list = new ArrayList<Task>(size);
        for (TaskData data : taskDatas) {
            list.add(createTask(mark, data, asyncTasks));
        }
        return list;
    }

    /**
     * 批量创建有同步能力的任务
     * 
     * @param mark
     *            任务(队列)标识
     * @param taskDatas
     *            任务数据列表
     * @param command
     *            执行的命令
     * @return 任务列表
     */
    public static List<Task> createSyncTasks(String mark, List<TaskData> taskDatas, TaskCommand<Task> command) {
        int size = taskDatas.size();

        SyncBatchCommand<Task> syncTasks = new SyncBatchCommand<Task>(size, command);
        List<Task> list = new ArrayList<Task>(size);
        for (TaskData data : taskDatas) {
            list.add(createTask(mark, data, syncTasks));
        }
        return list;
    }
}
