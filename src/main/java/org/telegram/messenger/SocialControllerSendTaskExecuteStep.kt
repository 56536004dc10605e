package org.telegram.messenger

/**
 * Suspends until something resumes this task's nextStep.
 */
private suspend fun SocialController.SendTask.awaitNextStep() = nextStep.await()

private suspend fun SocialController.SendTask.runJob() = execute()
