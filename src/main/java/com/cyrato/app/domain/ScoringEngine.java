/*
 * Scores a two-player pool match in eight-ball or nine-ball, keeping per-player arrays indexed 0
 * and 1 for scores, defenses, timeouts and targets, plus an append-only event log. In nine-ball it
 * tracks each ball's owner per rack, with a layer of pending selections that the shooter fills by
 * cycling balls; these are committed to scores when the turn ends, a defense ends the run, or the
 * nine is selected. Most public actions check that the match is active and their preconditions,
 * then push a Snapshot before changing anything. undo pops the latest snapshot, restores it and
 * trims events recorded since. newNineBallRack archives a RackFrame and picks the next breaker,
 * while eight-ball scores count rack wins toward the target.
 */
package com.cyrato.app.domain;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Match rules engine.  Every state change pushes a snapshot first, so it can be undone.
 */
public final class ScoringEngine implements Serializable {
    private static final long serialVersionUID = 2L;

    /**
     * OPEN is each player's state until assignGroupsToCurrent runs, and again after each
     * eight-ball rack; the label is used as the assignment event's note.
     */
    public enum Group { OPEN("Open"), SOLIDS("Solids"), STRIPES("Stripes"); public final String label; Group(String l){label=l;} }
    /**
     * Events store the player id, not the 0/1 index. A null note becomes an empty string, and
     * createdAt is read from the clock when the event is built.
     */
    public static final class ScoreEvent implements Serializable { private static final long serialVersionUID=1L; public final long playerId; public final String type; public final int value; public final String note; public final long createdAt; private ScoreEvent(long p,String t,int v,String n){playerId=p;type=t;value=v;note=n==null?"":n;createdAt=System.currentTimeMillis();} }

    private final GameType gameType;
    /**
     * Index 0 is player A and index 1 is player B in this and every per-player array below.
     */
    private final long[] playerIds;
    private final String[] playerNames;
    private final int[] targets;
    /**
     * Range 0..10; a skill of 0 makes setNineBallPlayerSetup label the target as custom.
     */
    private final int[] skillLevels=new int[2];
    private final int[] scores=new int[2], defenses=new int[2], timeouts=new int[2];
    private final int[] breakAndRuns=new int[2], nineOnSnap=new int[2];
    private final Group[] groups=new Group[]{Group.OPEN, Group.OPEN};
    /**
     * halfInnings counts closed half innings for the whole match, and two of them make one
     * recorded inning.
     */
    private int currentIndex, breakerIndex, halfInnings;
    private final long startedAt;
    private long inningStartedAt;
    /**
     * winnerIndex stays -1 until one of the completion paths sets complete.
     */
    private boolean complete; private int winnerIndex=-1;
    private final List<ScoreEvent> events=new ArrayList<>();
    /**
     * Used as a stack: saveSnapshot pushes to the head and undo pops from it.
     */
    private final Deque<Snapshot> history=new ArrayDeque<>();

    /**
     * Index 0 is unused; only balls 1 through 9 are read or written.
     */
    private final int[] nineBallOwners=new int[10]; // -1 open, 0/1 player, 2 dead
    /**
     * Values are 0 unselected, 1 selected to score, 2 marked dead. Access goes through
     * pendingNineBallMarks(), which rebuilds a zeroed array if this is null or not length 10.
     */
    private int[] pendingNineBallMarks=new int[10]; // uncommitted turn selections
    private boolean[] automaticNineBallDeadMarks=new boolean[10]; // balls marked dead automatically when the nine is selected
    /**
     * Per-rack counters, zeroed by newNineBallRack; rackTimeouts is also zeroed at each new
     * eight-ball rack.
     */
    private final int[] rackDefenses=new int[2];
    private final int[] rackTimeouts=new int[2];
    /**
     * rackHalfInnings of 0 means no turn has ended yet in this rack, which is how the
     * nine-on-the-snap checks detect the breaker's opening turn.
     */
    private int rackHalfInnings, rackNumber=1, totalDeadBalls;
    private final List<RackFrame> rackHistory=new ArrayList<>();
    private boolean rackNineOnSnap;

    /**
     * For nine-ball, each player's skill is derived from their target through
     * NineBallRace.skillForPoints; other game types get skill 0.
     */
    public ScoringEngine(GameType type, long pA, String nA, long pB, String nB, int aTarget, int bTarget, int breaker){this(type,pA,nA,pB,nB,aTarget,bTarget,breaker,type==GameType.NINE_BALL?NineBallRace.skillForPoints(aTarget):0,type==GameType.NINE_BALL?NineBallRace.skillForPoints(bTarget):0);}
    public ScoringEngine(GameType type, long pA, String nA, long pB, String nB, int target, int breaker){this(type,pA,nA,pB,nB,target,target,breaker);}
    /**
     * All validation runs before any field is set, so a rejected call leaves no partial object.
     */
    public ScoringEngine(GameType type, long pA, String nA, long pB, String nB, int aTarget, int bTarget, int breaker, int aSkill, int bSkill){
        if(type==null)throw new IllegalArgumentException("Game type is required");
        if(pA==pB)throw new IllegalArgumentException("Players must be different");
        if(aTarget<=0||bTarget<=0)throw new IllegalArgumentException("Targets must be positive");
        if(breaker<0||breaker>1)throw new IllegalArgumentException("Invalid breaker");
        if(aSkill<0||aSkill>10||bSkill<0||bSkill>10) throw new IllegalArgumentException("Invalid skill level");
        gameType=type; playerIds=new long[]{pA,pB}; playerNames=new String[]{nA,nB};
        targets=new int[]{aTarget,bTarget}; breakerIndex=breaker; currentIndex=breaker;
        startedAt=System.currentTimeMillis(); inningStartedAt=startedAt;
        // Every slot, including the unused index 0, starts open (-1).
        for(int i=0;i<nineBallOwners.length;i++) nineBallOwners[i]=-1;
        skillLevels[0]=aSkill; skillLevels[1]=bSkill;
    }

    /** Scores the lowest-numbered remaining one-point ball. */
    public void scoreObjectBall(){ ensureNineBallActive(); for(int ball=1; ball<=8; ball++) if(nineBallOwners[ball]==-1){ scoreNineBallBall(ball); return; } throw new IllegalStateException("No one-point balls remain in this rack"); }

    /**
     * The nine is worth 2 points, where balls 1-8 are worth 1.
     */
    public void scoreNineBall(){ scoreNineBallBall(9); }

    /** Explicitly scores a named ball 1-8 or the nine ball and adds its points. */
    public void scoreNineBallBall(int ball){
        // Checks run before saveSnapshot, so a rejected call pushes nothing onto the undo stack.
        // Direct scoring is refused while turn selections are pending, so the two input styles are
        // not mixed within a turn.
        ensureNineBallActive(); requireAvailableBall(ball); requireNoPendingNineBallSelections(); saveSnapshot(); nineBallOwners[ball]=currentIndex;
        int value=ball==9?2:1;
        scores[currentIndex]+=value;
        // If this ball reaches the target, the match ends at once, and the half inning closes,
        // passing currentIndex to the opponent.
        addEvent(currentIndex, ball==9?"NINE_BALL":"BALL", value, "Ball "+ball+" in rack "+rackNumber); completeFromScoringIfNeeded(currentIndex);
    }

    /**
     * A dead ball gives no points; the event is charged to the shooter with value 0, and the ball
     * counts toward totalDeadBalls.
     */
    public void markDeadBall(int ball){ ensureNineBallActive(); requireAvailableBall(ball); requireNoPendingNineBallSelections(); saveSnapshot(); nineBallOwners[ball]=2; totalDeadBalls++; addEvent(currentIndex,"DEAD_BALL",0,"Ball "+ball+" in rack "+rackNumber); }

    /**
     * Allowed only while the breaker is on the opening turn of the rack and no ball 1-8 is
     * recorded. For example, with nothing recorded, all eight balls become dead and the breaker
     * gains 2 points.
     */
    public void scoreNineOnSnap(){ ensureNineBallActive(); requireAvailableBall(9); requireNoPendingNineBallSelections(); if(currentIndex!=breakerIndex||rackHalfInnings!=0) throw new IllegalStateException("9 on the snap is only available to the breaker before a run ends"); for(int b=1;b<=8;b++) if(nineBallOwners[b]!=-1) throw new IllegalStateException("9 on the snap must be the first recorded ball of the rack"); saveSnapshot(); for(int b=1;b<=8;b++) if(nineBallOwners[b]==-1){ nineBallOwners[b]=2; totalDeadBalls++; } nineBallOwners[9]=currentIndex; scores[currentIndex]+=2; nineOnSnap[currentIndex]++; rackNineOnSnap=true; addEvent(currentIndex,"NINE_ON_SNAP",2,"Rack "+rackNumber); completeFromScoringIfNeeded(currentIndex); }

    /**
     * The rack must have all nine balls recorded. If any turn ended in the rack, the unfinished
     * closing turn is counted as one more half inning before the frame is captured. A
     * break-and-run is credited only with no nine on the snap, no closed half inning, no dead
     * balls and a 10-0 rack, i.e. balls 1-8 (8 points) plus the nine (2) to the breaker.
     */
    public void newNineBallRack(){ ensureNineBallActive(); if(!isNineBallRackComplete()) throw new IllegalStateException("Score or mark every ball dead before starting a new rack"); saveSnapshot(); if(rackHalfInnings>0){halfInnings++; rackHalfInnings++;} RackFrame frame=currentRackFrame(); rackHistory.add(frame); int originalBreaker=breakerIndex; if(!frame.nineOnSnap && frame.halfInnings==0 && frame.deadBalls==0 && frame.rackPoints[originalBreaker]==10 && frame.rackPoints[1-originalBreaker]==0) breakAndRuns[originalBreaker]++; addEvent(currentIndex,"NEW_RACK",0,"Completed rack "+rackNumber); rackNumber++; for(int b=0;b<nineBallOwners.length;b++) nineBallOwners[b]=-1; clearPendingNineBallSelections(); rackDefenses[0]=rackDefenses[1]=0; rackTimeouts[0]=rackTimeouts[1]=0; rackHalfInnings=0; rackNineOnSnap=false;
        // The player who pocketed the nine breaks next; otherwise the player with more rack
        // points, and on a tie the same breaker.
        int nineBallOwner=frame.ballOwners[9];
        // The nine's owner may be 2 when it was marked dead; then the points decide. For example,
        // 5 to 3 makes player 0 break.
        if(nineBallOwner==0 || nineBallOwner==1) breakerIndex=nineBallOwner;
        else if(frame.rackPoints[0]!=frame.rackPoints[1]) breakerIndex=frame.rackPoints[0]>frame.rackPoints[1]?0:1;
        // The new breaker shoots first, and rackHalfInnings is back at 0, so the opening-turn
        // rules apply again.
        currentIndex=breakerIndex; inningStartedAt=System.currentTimeMillis(); }

    /**
     * Usable in any game type while the match is active; it moves both the break and the current
     * turn.
     */
    public void setLagWinner(int idx){ ensureActive(); requirePlayerIndex(idx); saveSnapshot(); breakerIndex=idx; currentIndex=idx; addEvent(idx,"LAG",0,"Won lag"); }

    private void resetShotClock(){ inningStartedAt=System.currentTimeMillis(); }

    /**
     * The event value carries the new target. If the player's existing score already meets it, the
     * match ends for that player right away.
     */
    public void setNineBallPlayerSetup(int idx,int skill,int target){ ensureNineBallActive(); requirePlayerIndex(idx); if(skill<0||skill>10||target<1||target>999) throw new IllegalArgumentException("Invalid skill level or target"); saveSnapshot(); skillLevels[idx]=skill; targets[idx]=target; addEvent(idx,"PLAYER_SETUP",target,skill==0?"Custom target":NineBallRace.label(skill)); if(scores[idx]>=target){closeActiveHalfInning(); complete=true; winnerIndex=idx;} }

    /**
     * Index 0 is skipped because it never holds a ball.
     */
    public boolean hasPendingNineBallSelections(){ for(int b=1;b<=9;b++) if(pendingNineBallMarks()[b]!=0) return true; return false; }

    /**
     * The opponent always gets the opposite group of the one chosen.
     */
    public void assignGroupsToCurrent(Group current){ ensureActive(); if(gameType!=GameType.EIGHT_BALL || current==Group.OPEN) throw new IllegalStateException("Choose solids or stripes during an 8-ball match"); saveSnapshot(); groups[currentIndex]=current; groups[opponentIndex()]=(current==Group.SOLIDS?Group.STRIPES:Group.SOLIDS); addEvent(currentIndex,"ASSIGN_GROUPS",0,current.label); }

    public void recordDefense(){ recordDefense(false); }
    /**
     * The shooter is captured first, because closing the half inning switches currentIndex to the
     * opponent.
     */
    public void recordDefense(boolean endRun){
        ensureActive(); saveSnapshot();
        int player=currentIndex;
        // Pending balls are credited before the turn passes, so they count for the defending
        // player.
        if(gameType==GameType.NINE_BALL && endRun) commitPendingNineBallSelections(player);
        defenses[player]++;
        if(gameType==GameType.NINE_BALL) rackDefenses[player]++;
        if(endRun) closeActiveHalfInning();
        addEvent(player,"DEFENSE",1,endRun?"Ended run":"");
        // The win check only follows a nine-ball run end, once committed balls may have reached
        // the target.
        if(gameType==GameType.NINE_BALL && endRun && scores[player]>=targets[player]){complete=true; winnerIndex=player;}
    }
    /**
     * One time-out per player per rack. rackTimeouts is reset each rack, while timeouts keeps the
     * match total.
     */
    public void recordTimeout(){ ensureActive(); if(rackTimeouts[currentIndex]>=1) throw new IllegalStateException("No more Time-Outs"); saveSnapshot(); timeouts[currentIndex]++; rackTimeouts[currentIndex]++; addEvent(currentIndex,"TIMEOUT",1,""); }
    /**
     * isFoul only changes the event type. Pending nine-ball balls are committed to the ending
     * player, and that player's target is checked after the turn passes.
     */
    public void endTurn(boolean isFoul){ ensureActive(); saveSnapshot(); int endingPlayer=currentIndex; if(gameType==GameType.NINE_BALL) commitPendingNineBallSelections(endingPlayer); closeActiveHalfInning(); addEvent(endingPlayer,isFoul?"FOUL":"END_RUN",0,""); if(gameType==GameType.NINE_BALL&&scores[endingPlayer]>=targets[endingPlayer]){complete=true; winnerIndex=endingPlayer;} }

    /**
     * Scores count racks. On an illegal eight, the rack goes to the opponent while the event stays
     * with the shooter. For example, A fouls on the eight: B gains 1 and, unless B reached the
     * target, B breaks the next rack with groups reopened.
     */
    public void winEightBallRack(boolean currentCommittedIllegal){ ensureActive(); if(gameType!=GameType.EIGHT_BALL) throw new IllegalStateException("Rack wins are only valid in 8-ball"); saveSnapshot(); int actor=currentIndex, rackWinner=currentCommittedIllegal?opponentIndex():currentIndex; scores[rackWinner]++; closeActiveHalfInning(); addEvent(actor,currentCommittedIllegal?"ILLEGAL_EIGHT":"EIGHT_BALL_WIN",1,"Rack to "+playerNames[rackWinner]); if(!completeIfTargetReached(rackWinner)) startNextEightBallRack(rackWinner); }

    /**
     * The half inning is closed before the match is marked complete, so the inning count includes
     * the final turn.
     */
    public void finishEarly(int winner){ ensureActive(); requirePlayerIndex(winner); saveSnapshot(); closeActiveHalfInning(); complete=true; winnerIndex=winner; addEvent(winner,"EARLY_FINISH",0,"Forfeit or house-rule finish"); }

    public boolean undo(){
        if(history.isEmpty()) return false;
        Snapshot s=history.pop();
        // Remove every event recorded after the matching snapshot.  Current snapshots store
        // the event count directly; snapshots without pending marks drop only the last event.
        boolean hasEventCount=s.pendingNineBallMarks!=null;
        // keep is computed before restore because restore does not touch the events list.
        int keep=hasEventCount?s.eventCount:Math.max(0,events.size()-1);
        restore(s);
        while(events.size()>keep) events.remove(events.size()-1);
        return true;
    }

    /** Cycles an available 1-8 ball through open -> selected -> dead -> open; selecting the nine commits the turn. */
    public void cycleNineBallSelection(int ball){
        // The availability check also rejects a nine that is already recorded.
        ensureNineBallActive(); requireAvailableBall(ball);
        int[] marks=pendingNineBallMarks(); boolean[] autoDead=automaticNineBallDeadMarks();
        int current=marks[ball];
        if(ball==9){
            // Selecting the nine marks every unselected open ball dead and commits the turn;
            // during the breaker's first turn of the rack it also counts as nine on the snap.
            saveSnapshot(); resetShotClock(); boolean onSnap=rackHalfInnings==0;
            // Dead marks set automatically by an earlier nine selection return to unselected so
            // they are judged again; dead marks chosen by the user stay.
            for(int b=1;b<=8;b++){ if(autoDead[b]) marks[b]=0; autoDead[b]=false; }
            marks[9]=1; autoDead[9]=false;
            // For example, with balls 1-3 owned, 4 and 5 selected and 6 marked dead, balls 7 and 8
            // become automatic dead. The commit gives 4, 5 and the nine for 4 points, and 6-8 are
            // dead.
            for(int b=1;b<=8;b++) if(nineBallOwners[b]==-1 && marks[b]==0){marks[b]=2; autoDead[b]=true;}
            // Every pending selected ball, plus the nine at 2 points, goes to the current shooter.
            // The turn is not ended, so currentIndex stays with that player unless the nine wins
            // the match, which closes the half inning like the other scoring paths.
            int winner=currentIndex; commitPendingNineBallSelections(winner); if(onSnap){nineOnSnap[winner]++; rackNineOnSnap=true; addEvent(winner,"NINE_ON_SNAP",0,"Selected during the breaker's first turn of rack "+rackNumber);}
            completeFromScoringIfNeeded(winner);
            return;
        }
        // Cycles 0 to 1 to 2 and back to 0; pressing ball 4 twice marks it dead.
        current=current==0?1:(current==1?2:0);
        // A manual change clears the automatic flag, so a later nine selection keeps this mark.
        marks[ball]=current; autoDead[ball]=false;
        // Returning a ball to unselected does not restart the shot clock.
        if(current!=0) resetShotClock();
    }

    /**
     * Only balls still open are considered, in ascending order, so events appear in ball order.
     * Dead-ball events are also charged to the scoring player.
     */
    private void commitPendingNineBallSelections(int scoringPlayer){
        int[] marks=pendingNineBallMarks();
        for(int b=1;b<=9;b++) if(nineBallOwners[b]==-1){
            if(marks[b]==1){ nineBallOwners[b]=scoringPlayer; int value=b==9?2:1; scores[scoringPlayer]+=value; addEvent(scoringPlayer,b==9?"NINE_BALL":"BALL",value,"Ball "+b+" in rack "+rackNumber); }
            else if(marks[b]==2){ nineBallOwners[b]=2; totalDeadBalls++; addEvent(scoringPlayer,"DEAD_BALL",0,"Ball "+b+" in rack "+rackNumber); }
        }
        clearPendingNineBallSelections();
    }

    /**
     * All reads of pending marks go through this, so callers never see a null or wrongly sized
     * array.
     */
    private int[] pendingNineBallMarks(){ if(pendingNineBallMarks==null||pendingNineBallMarks.length!=10) pendingNineBallMarks=new int[10]; return pendingNineBallMarks; }
    private boolean[] automaticNineBallDeadMarks(){ if(automaticNineBallDeadMarks==null||automaticNineBallDeadMarks.length!=10) automaticNineBallDeadMarks=new boolean[10]; return automaticNineBallDeadMarks; }
    private void clearPendingNineBallSelections(){ int[] marks=pendingNineBallMarks(); boolean[] autoDead=automaticNineBallDeadMarks(); for(int b=0;b<10;b++){marks[b]=0; autoDead[b]=false;} }
    private void requireNoPendingNineBallSelections(){ for(int b=1;b<=9;b++) if(pendingNineBallMarks()[b]!=0) throw new IllegalStateException("End the turn or clear selected balls first"); }
    /**
     * Unlike completeIfTargetReached, this also closes the half inning; the eight-ball path closes
     * it before checking.
     */
    private void completeFromScoringIfNeeded(int player){ if(scores[player]>=targets[player]){closeActiveHalfInning(); complete=true; winnerIndex=player;} }
    private boolean completeIfTargetReached(int player){ if(scores[player]<targets[player]) return false; complete=true; winnerIndex=player; return true; }
    /**
     * The rack half-inning count only moves in nine-ball; the turn passes and the inning clock
     * restarts.
     */
    private void closeActiveHalfInning(){ halfInnings++; if(gameType==GameType.NINE_BALL) rackHalfInnings++; currentIndex=opponentIndex(); inningStartedAt=System.currentTimeMillis(); }
    /**
     * The rack number and rack half innings are nine-ball counters and are left unchanged here.
     */
    private void startNextEightBallRack(int winner){ groups[0]=groups[1]=Group.OPEN; rackTimeouts[0]=rackTimeouts[1]=0; breakerIndex=winner; currentIndex=breakerIndex; }

    /** State of one nine-ball rack. */
    public static final class RackFrame implements Serializable {
        private static final long serialVersionUID=1L;
        public final int rackNumber, breakerIndex;
        public final int[] ballOwners, rackPoints, defenses, timeouts;
        public final int halfInnings, deadBalls;
        public final boolean nineOnSnap;
        /**
         * The arrays are cloned so a frame does not follow the engine arrays that newNineBallRack
         * resets.
         */
        private RackFrame(int rack,int breaker,int[] owners,int[] points,int[] rackDefenses,int[] rackTimeouts,int rackHalfInnings,int dead,boolean onSnap){ rackNumber=rack; breakerIndex=breaker; ballOwners=owners.clone(); rackPoints=points.clone(); defenses=rackDefenses.clone(); timeouts=rackTimeouts.clone(); halfInnings=rackHalfInnings; deadBalls=dead; nineOnSnap=onSnap; }
        private RackFrame(RackFrame f){this(f.rackNumber,f.breakerIndex,f.ballOwners,f.rackPoints,f.defenses,f.timeouts,f.halfInnings,f.deadBalls,f.nineOnSnap);}
    }

    /**
     * Points come from ball owners: 1 for each of balls 1-8 and 2 for the nine. For example,
     * owners of 0 on balls 1-4 and 9 give player 0 six points.
     */
    private RackFrame currentRackFrame(){ int[] points=new int[2]; int dead=0; for(int b=1;b<=9;b++){ int o=nineBallOwners[b]; if(o==0||o==1){points[o]+=b==9?2:1;} else if(o==2) dead++; } return new RackFrame(rackNumber,breakerIndex,nineBallOwners,points,rackDefenses,rackTimeouts,rackHalfInnings,dead,rackNineOnSnap); }
    public RackFrame getCurrentRackFrame(){ return currentRackFrame(); }
    /**
     * Completed frames are copied and the current rack is built fresh, so changes to the returned
     * arrays do not reach engine state.
     */
    public List<RackFrame> getRackFramesIncludingCurrent(){ List<RackFrame> out=new ArrayList<>(); for(RackFrame f:rackHistory) out.add(new RackFrame(f)); out.add(currentRackFrame()); return Collections.unmodifiableList(out); }

    private int opponentIndex(){ return 1-currentIndex; }
    private void ensureActive(){ if(complete) throw new IllegalStateException("The match is already complete"); }
    private void ensureNineBallActive(){ ensureActive(); if(gameType!=GameType.NINE_BALL) throw new IllegalStateException("This action is only valid in 9-ball"); }
    private void requireAvailableBall(int b){ if(b<1||b>9) throw new IllegalArgumentException("Ball must be 1 through 9"); if(nineBallOwners[b]!=-1) throw new IllegalStateException("Ball already recorded"); }
    private static void requirePlayerIndex(int idx){ if(idx<0||idx>1) throw new IllegalArgumentException("Invalid player"); }
    private void addEvent(int idx,String type,int value,String note){ events.add(new ScoreEvent(playerIds[idx],type,value,note)); }
    private void saveSnapshot(){ history.push(new Snapshot(this)); }
    /**
     * Pending arrays are cleared first, so a snapshot without them restores to no selections. Rack
     * frames are copied again so later changes do not alter the snapshot.
     */
    private void restore(Snapshot s){ System.arraycopy(s.targets,0,targets,0,2); System.arraycopy(s.skillLevels,0,skillLevels,0,2); System.arraycopy(s.scores,0,scores,0,2); System.arraycopy(s.defenses,0,defenses,0,2); System.arraycopy(s.timeouts,0,timeouts,0,2); System.arraycopy(s.breakAndRuns,0,breakAndRuns,0,2); System.arraycopy(s.nineOnSnap,0,nineOnSnap,0,2); System.arraycopy(s.groups,0,groups,0,2); System.arraycopy(s.nineBallOwners,0,nineBallOwners,0,10); clearPendingNineBallSelections(); if(s.pendingNineBallMarks!=null) System.arraycopy(s.pendingNineBallMarks,0,pendingNineBallMarks(),0,10); if(s.automaticNineBallDeadMarks!=null) System.arraycopy(s.automaticNineBallDeadMarks,0,automaticNineBallDeadMarks(),0,10); System.arraycopy(s.rackDefenses,0,rackDefenses,0,2); System.arraycopy(s.rackTimeouts,0,rackTimeouts,0,2); rackHalfInnings=s.rackHalfInnings; rackNumber=s.rackNumber; totalDeadBalls=s.totalDeadBalls; rackNineOnSnap=s.rackNineOnSnap; rackHistory.clear(); for(RackFrame f:s.rackHistory) rackHistory.add(new RackFrame(f)); currentIndex=s.currentIndex; breakerIndex=s.breakerIndex; halfInnings=s.halfInnings; inningStartedAt=s.inningStartedAt; complete=s.complete; winnerIndex=s.winnerIndex; }

    public GameType getGameType(){return gameType;} public long getPlayerId(int i){return playerIds[i];} public String getPlayerName(int i){return playerNames[i];} public int getScore(int i){return scores[i];}
    public int getDefenses(int i){return defenses[i];} public int getTimeouts(int i){return timeouts[i];} public int getBreakAndRuns(int i){return breakAndRuns[i];} public int getNineOnSnap(int i){return nineOnSnap[i];}
    /**
     * One time-out is allowed per rack, so a player who has used one has 0 remaining.
     */
    public Group getGroup(int i){return groups[i];} public int getRackTimeouts(int i){requirePlayerIndex(i); return rackTimeouts[i];} public int getRemainingRackTimeouts(int i){return Math.max(0,1-getRackTimeouts(i));} public int getCurrentIndex(){return currentIndex;} public int getBreakerIndex(){return breakerIndex;}
    /**
     * getTarget gives the larger target, e.g. 19 for targets 14 and 19. getInningStartedAt fills
     * in the current time if the stored value is not positive.
     */
    public int getTarget(){return targets[0]==targets[1]?targets[0]:Math.max(targets[0],targets[1]);} public int getTarget(int i){return targets[i];} public int getSkillLevel(int i){return skillLevels[i];} public int getHalfInnings(){return halfInnings;} public long getInningStartedAt(){ if(inningStartedAt<=0) inningStartedAt=System.currentTimeMillis(); return inningStartedAt; } public int getRackHalfInnings(){return rackHalfInnings;} public int getRackNumber(){return rackNumber;} public int getTotalDeadBalls(){return totalDeadBalls;} public int getNineBallOwner(int ball){return nineBallOwners[ball];} public int getPendingNineBallMark(int ball){ if(ball<1||ball>9) throw new IllegalArgumentException("Ball must be 1 through 9"); return pendingNineBallMarks()[ball]; }
    public boolean isNineBallRackComplete(){ for(int b=1;b<=9;b++) if(nineBallOwners[b]==-1) return false; return true; }
    /**
     * Innings are half innings divided by two with a floor of 0.5: 0 gives 0.5, and 3 gives 1.5.
     */
    public double getRecordedInnings(){return Math.max(0.5,halfInnings/2.0);} public boolean isComplete(){return complete;} public int getWinnerIndex(){return winnerIndex;} public long getStartedAt(){return startedAt;}
    public List<ScoreEvent> getEvents(){return Collections.unmodifiableList(events);}

    /**
     * Holds deep copies of all mutable match state plus the event count, so undo can restore both
     * state and log.
     */
    private static final class Snapshot implements Serializable { private static final long serialVersionUID=1L; final int[] targets,skillLevels,scores,defenses,timeouts,breakAndRuns,nineOnSnap,nineBallOwners,pendingNineBallMarks,rackDefenses,rackTimeouts; final boolean[] automaticNineBallDeadMarks; final Group[] groups; final int currentIndex,breakerIndex,halfInnings,rackHalfInnings,rackNumber,totalDeadBalls,eventCount; final long inningStartedAt; final boolean rackNineOnSnap; final List<RackFrame> rackHistory; final boolean complete; final int winnerIndex;
        /**
         * Pending arrays are read through their accessors, so snapshots built here always have
         * them non-null and record eventCount.
         */
        Snapshot(ScoringEngine e){targets=e.targets.clone(); skillLevels=e.skillLevels.clone(); scores=e.scores.clone(); defenses=e.defenses.clone(); timeouts=e.timeouts.clone(); breakAndRuns=e.breakAndRuns.clone(); nineOnSnap=e.nineOnSnap.clone(); groups=e.groups.clone(); nineBallOwners=e.nineBallOwners.clone(); pendingNineBallMarks=e.pendingNineBallMarks().clone(); automaticNineBallDeadMarks=e.automaticNineBallDeadMarks().clone(); rackDefenses=e.rackDefenses.clone(); rackTimeouts=e.rackTimeouts.clone(); rackHalfInnings=e.rackHalfInnings; rackNumber=e.rackNumber; totalDeadBalls=e.totalDeadBalls; rackNineOnSnap=e.rackNineOnSnap; rackHistory=new ArrayList<>(); for(RackFrame f:e.rackHistory) rackHistory.add(new RackFrame(f)); currentIndex=e.currentIndex; breakerIndex=e.breakerIndex; halfInnings=e.halfInnings; inningStartedAt=e.inningStartedAt; complete=e.complete; winnerIndex=e.winnerIndex; eventCount=e.events.size(); }
    }
}
