package com.telnetor.sdk.net.task;

/**
 * 异步任务状态
 */

public enum AsyncTaskState
{
	CREATE,			// 任务已经创建
	PREPARE,		// 任务执行前的准备过程
	RUNNING,		// 任务正在执行
	PAUSE,			// 任务暂停
	COMPLETE,		// 任务执行完毕
	ERROR,			// 任务执行失败
	CANCEL,			// 任务被中断
};
