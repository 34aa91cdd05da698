package com.peldevik.core;

import android.app.AlarmManager;
import android.app.PendingIntent;

    /**
     * Mutable state for the workload controller, held in public fields. The constructor sets only
     * some of them; the rest keep the defaults declared here.
     */
    public class WorkloadControllerState {
        public String TAG;
        // maintains the number of remaining activities
        public int numRemainingActivities;
        // maintains the index of the current use case
        public int ucIndex;
        // maintains the current usecase index
        public int currentUCIndex;
        // maintains the current usecase index with scenarios enabled
        public int currentUCIndexForScenariosEnabled = 1;
        // boolean used to decide to skip invoking the usecase
        public boolean skipStartUseCase = false;
        // place holder for the startTime of elasticBlock
        public long elasticBlockStartTime = -1L;
        // keep a track of the usecase start time as well as the end time
        public long UCstartTime, UCendTime;
        /**
         * The constructor never sets alarmManager, pendingIntent or xprtblUseCaseList, so they
         * stay null until a caller assigns them.
         */
        public AlarmManager alarmManager;
        public PendingIntent pendingIntent;
        public int backButtonCounter;
        public int prevClickTime;
        public int INDEFINITE_TIME;
        public int GUARDTIME, POWERGUARDTIME;
        public String timeSpecFilename, logFileName, WIFI_CMP_NAME;
        public UseCaseDetails[] xprtblUseCaseList;

        /**
         * Copies each argument into the field of the same name. currentUCIndexForScenariosEnabled
         * starts at 1, and elasticBlockStartTime stays -1 until assigned.
         */
        public WorkloadControllerState(String TAG,
                                       int numRemainingActivities,
                                       int ucIndex,
                                       int currentUCIndex,
                                       int backButtonCounter,
                                       int prevClickTime,
                                       int INDEFINITE_TIME,
                                       int GUARDTIME,
                                       int POWERGUARDTIME,
                                       String timeSpecFilename,
                                       String logFileName,
                                       String WIFI_CMP_NAME) {
            this.TAG = TAG;
            this.numRemainingActivities = numRemainingActivities;
            this.ucIndex = ucIndex;
            this.currentUCIndex = currentUCIndex;
            this.backButtonCounter = backButtonCounter;
            this.prevClickTime = prevClickTime;
            this.INDEFINITE_TIME = INDEFINITE_TIME;
            this.GUARDTIME = GUARDTIME;
            this.POWERGUARDTIME = POWERGUARDTIME;
            this.timeSpecFilename = timeSpecFilename;
            this.logFileName = logFileName;
            this.WIFI_CMP_NAME = WIFI_CMP_NAME;
        }
    }
