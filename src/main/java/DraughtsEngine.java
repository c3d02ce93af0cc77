/**
* The draughts search engine.
**/
final class DraughtsEngine
{
  /**
  * The number of extra plies of lookahead added to the search depth.
  **/
  public static int lookahead = 2;

  /**
  * The canvas that is notified during the search.
  **/
  PuzzleCanvas listener;

  /**
  * The index in {@link #moveList} up to which the move list is currently in use
  * by ancestor search nodes.
  **/
  int moveBase;

  /**
  * The list of generated moves. Each move is a sequence of squares ending with 0;
  * the moves of each search node are stacked above those of its ancestors.
  **/
  int[] moveList = new int[512];

  /**
  * The index in {@link #captureList} up to which it is used
  * by ancestor search nodes.
  **/
  int captureBase;

  /**
  * The squares of the pieces captured by the moves in {@link #moveList}.
  **/
  int[] captureList = new int[512];

  /**
  * Per-depth storage used to undo captures and to restore the search state.
  **/
  int[][] undoBoard = new int[20][20];
  /**
   * These per-depth arrays hold each search level's state so it can be restored after every child
   * search; the search depth must stay below 20.
   */
  boolean savedJumpMode[] = new boolean[20];
  int[] savedEvaluation = new int[20];
  int[] savedMoveCount = new int[20];
  int[] savedCaptureCount = new int[20];
  int[][] principalVariation = new int[20][12];
  int[] savedBest = new int[20];
  int savedAlpha[] = new int[20];
  int savedBeta[] = new int[20];

  /**
  * Set to true to stop the search.
  **/
  public boolean abort = false;

  /**
  * The current position, indexed 0..63. Squares that are not played on hold -16.
  * Bit 1 marks a king, bits 2 and 4 the colour and bit 8 a piece that is being captured.
  **/
  public int[] board = new int[64];

  /**
  * The colour that is to move, 2 or 4.
  **/
  int colour;

  /**
  * The orientation of the score: if true, positive scores favour colour 4.
  **/
  boolean normalGame;

  /**
  * Whether a capture is available and therefore mandatory.
  **/
  boolean jumpMode;

  /**
  * The best move found by {@link #findBestMove}, as a 0-terminated list of squares.
  **/
  int[] bestMove = new int[12];

  /**
  * The result of the last evaluation or search.
  **/
  int score;

  /**
  * The incremental evaluation of the position.
  **/
  int evaluation;

  /**
  * The number of pieces of colour 2 and of colour 4.
  **/
  int opponentMen = 0;
  /**
   * ownMen counts colour 4 pieces and opponentMen colour 2 pieces. countMaterial sets them and
   * search lowers them on each capture.
   */
  int ownMen = 0;

  /**
  * Alpha beta cutoff evaluation parameters.
  **/
  int alpha;
  int beta;

  /**
  * The square to land on after the capture found by {@link #findJumpTarget}.
  **/
  int jumpTarget;

  /**
  * The squares visited by the move that is being generated or entered.
  **/
  int[] path = new int[12];

  /**
  * The number of entries in {@link #moveList} for the current node.
  **/
  public int moveCount;

  /**
  * The number of entries in {@link #captureList} for the current node.
  **/
  public int captureCount;

  /**
  * The length of {@link #path}.
  **/
  int pathLength = 0;

  /**
  * The squares of the pieces marked as captured.
  **/
  int[] markedSquares = new int[12];

  /**
  * The length of {@link #markedSquares}.
  **/
  int markedCount = 0;

  /**
  * The maximum search depth.
  **/
  int maxDepth;

  /**
  * The tracing variable for inspecting the number of nodes searched.
  **/
  int nodeCount;

  /**
  * Whether the next square given to {@link #makeMove} selects the piece to move.
  **/
  boolean firstMove = true;

  /**
  * Whether moves are being collected for {@link #makeMove}; this selects the
  * capture search that is used after a promotion.
  **/
  boolean collecting = false;

  /**
  * The piece that is being moved by the player.
  **/
  int savedPiece = 0;

  /**
  * The square at which the search starts looking for pieces to move.
  **/
  int startSquare = 0;

  /**
  * Constructor.
  **/
  DraughtsEngine(PuzzleCanvas listener)
  {
    this.listener = listener;
  }

  /**
  * Initialise a search by setting up the position to know the colours, etc.
  **/
  final boolean startSearch(int[] newBoard,int level,boolean normalGame,boolean colour2First)
  {
    firstMove = true;
    moveBase = 0;
    moveCount = captureCount = 0;
    clearBoard();
    if (newBoard == null)
    {
      setStartPosition();
    }
    else
      loadBoard(newBoard);
    // For example, level 5 with lookahead 2 gives a maximum depth of 4.
    maxDepth = level-3+lookahead;
    // Colour 2 moves first when colour2First is true; the score orientation is taken separately
    // from normalGame.
    colour = colour2First ? 2 : 4;
    this.normalGame = normalGame;
    return true;
  }

  /**
  * Convert a square number from 1 to 32 to an index in {@link #board}.
  **/
  static final int toBoardIndex(int diagonalNumber)
  {
    // Playable squares use odd indices on even rows and even indices on odd rows. Square 1 maps to
    // 1, square 4 to 7, square 5 to 8, square 8 to 14 and square 32 to 62. Indices 0 and 63 are
    // never playable, which lets 0 serve as the move terminator.
    return (diagonalNumber << 1) - 1 - ((((diagonalNumber-1)&4) > 0) ? 1 : 0);
  }

  /**
  * Set up {@link #board} for starting a game.
  **/
  final void setStartPosition()
  {
    clearBoard();

    for (int i = 1;i <= 12;i++)
      board[toBoardIndex(i)] = 2;
    for (int i = 21;i <= 32;i++)
      board[toBoardIndex(i)] = 4;
  }

  /**
  * Clear {@link #board}.
  **/
  final void clearBoard()
  {
    // -16 has none of bits 1, 2, 4 and 8 set, so off-board squares never match a colour, king or
    // mark test, yet they still read as occupied.
    for (int i = 0;i <= 63;i++)
      board[i] = -16;
    for (int i = 1;i <= 32;i++)
      board[toBoardIndex(i)] = 0;
  }

  /**
  * Handle a square selected by the player. The first call selects the piece to move,
  * every further call the next square of the move; {@link #board} is updated accordingly.
  * We return 0 if the square has been accepted, 1 if the move is complete,
  * -1 if the last square was selected again, 9 if the first square holds no own piece,
  * 2 if a capture is mandatory with another piece, 10 if the piece cannot move,
  * 5 if the square is not on a diagonal or not on the board, 6 if it is occupied,
  * 3 if a piece would be jumped twice, 7 if an own piece is in the way,
  * 4 if an opponent's piece cannot be jumped and 11 if the move is not legal.
  **/
  final int makeMove(int newSquare)
  {
    // XOR with 6 swaps 2 and 4.
    int opponent = colour ^ 6;
    int[] board = this.board;

    if (firstMove)
    {
      if ((board[newSquare] & colour) == 0)
        return 9;

      // Generate all legal moves
      collecting = true;
      moveBase = 0;
      pathLength = 0;
      markedCount = 0;
      scanForCaptures();
      collectMoves();
      collecting = false;

      // If no move starts on the given square, we don't accept it
      boolean notFound = true;
      // Only the first square of each move is compared. The inner loop moves i to the move's 0
      // terminator, and the loop increment steps past it.
      for (int i = 0;notFound && i < moveCount;i++)
      {
        if (moveList[i] == newSquare)
          notFound = false;
        while (moveList[i] != 0)
          i++;
      }
      if (notFound)
        // Didn't find any, so prevent the method from finishing
        return jumpMode ? 2 : 10;
      else
      {
        // Remember where we are
        path[pathLength++] = newSquare;
        firstMove = false;
        savedPiece = board[newSquare];
        // The lifted piece's square counts as empty from now on, so a king's path may cross it
        // again.
        board[newSquare] = 0;
        return 0;
      }
    }

    // Get the last square of the path
    int pos;
    if ((pos = path[pathLength-1]) == newSquare)
      return -1;

    // Illegal if not along a diagonal
    int diff;
    // On this 8-wide index layout a diagonal step changes the index by 7 or 9.
    if (((diff = newSquare-pos) % 9 != 0) && (diff%7 != 0))
      return 5;

    if (board[newSquare] != 0)
    {
      if (board[newSquare] == -16)
        return 5;
      return 6;
    }
    // Determine the direction in which we are travelling.
    boolean increase = newSquare > pos;
    int step = (diff%9 == 0) ? (increase ? 9 : -9) : (increase ? 7 : -7);
    // Check each square along the way
    for (int i = pos+step;i != newSquare;i += step)
    {
      if (board[i] == -16)
        return 5;
      if ((board[i]&8) != 0)
        return 3;
      if ((board[i]&colour) != 0)
        return 7;
      if ((board[i]&opponent) != 0)
      {
        // A jumped opponent needs empty squares on both sides of it along the line.
        if ((board[i-step] != 0) || (board[i+step] != 0))
          return 4;
      }
    }
    // Look in all possible moves for this combination
    for (int i = 0;i < moveCount;i++)
    {
      int j = 0;
      // i and j walk the candidate move and the entered path together. On a full match,
      // moveList[i] is the move's next square.
      for (;j < pathLength && moveList[i] == path[j];i++,j++)
        ;
      if (j == pathLength && moveList[i] == newSquare)
      {
        // We've found it
        // Reaching index 56..63 promotes colour 2, and index 0..7 promotes colour 4.
        if ((colour == 2 && newSquare > 55) || (colour == 4 && newSquare < 8))
          savedPiece |= 1;
        // Add the current square to the path
        path[pathLength++] = newSquare;
        // Mark the captured piece along the way
        for (int j2 = pos+step;j2 != newSquare;j2 += step)
          if ((board[j2]&opponent) != 0)
          {
            // The piece stays on the board, marked with bit 8, until the move completes, so it
            // cannot be jumped twice.
            board[j2] |= 8;
            break;
          }
        // If we've finished, remove all the marked pieces
        if (moveList[i+1] == 0)
        {
          firstMove = true;
          jumpMode = false;
          moveCount = 0;
          for (int k = 0;k < 64;k++)
            if ((board[k]&8) != 0)
            {
              // Each entry packs the piece without its mark bit into the low 4 bits and the square
              // above them. For example, a colour 2 king on index 19 gives 3|(19<<4) = 307;
              // applyMoveAndCollect produces the same layout.
              markedSquares[markedCount++] = board[k]^8 | (k<<4);
              board[k] = 0;
            }
          board[newSquare] = savedPiece;
          return 1;
        }
        return 0;
      }
      // After a mismatch, skip to this move's terminator so the loop increment reaches the next
      // move.
      while (moveList[i] != 0)
        i++;
    }
    return 11;
  }

  /**
  * Copy the marked squares into the given array, reset their count and
  * return the number of entries copied.
  **/
  final int drainMarked(int[] moveArray)
  {
    // The destination needs room for markedCount entries.
    System.arraycopy(markedSquares,0,moveArray,0,markedCount);
    int returnValue = markedCount;
    markedCount = 0;
    return returnValue;
  }

  /**
  * Copy the contents of {@link #board} into the given array.
  **/
  final void copyBoardTo(int[] otherArray)
  {
    System.arraycopy(board,0,otherArray,0,64);
  }

  /**
  * Method to copy the given position onto the board.
  **/
  final void loadBoard(int[] otherArray)
  {
    System.arraycopy(otherArray,0,board,0,64);
  }

  /**
  * Copy {@link #bestMove} to the given array.
  **/
  final void copyBestMove(int[] destinationArray)
  {
    System.arraycopy(bestMove,0,destinationArray,0,12);
  }

  /**
  * Method to switch sides.
  **/
  final void switchSide()
  {
    colour = 6 ^ colour;
  }

  /**
  * Generate the list of legal moves of the side to move into {@link #moveList}.
  **/
  final void collectMoves()
  {
    moveCount = 0;
    captureCount = 0;
    int[] board = this.board;
    for (int i = 0;i < 8;i++)
      for (int rowStart,j = rowStart = (i<<3)+1-(i&1);j < rowStart+8;j += 2)
      {
        int content;
        if (((content = board[j])&colour) != 0)
        {
          // The moving piece is lifted during generation so its own square reads as empty, letting
          // a king's capture path pass through it.
          board[j] = 0;
          if ((content&1) == 0)
            generateMoves(j);
          else
          {
            startJumpSearch(j,7);
            startJumpSearch(j,-7);
            startJumpSearch(j,-9);
            startJumpSearch(j,9);
          }
          board[j] = content;
        }
      }
  }

  /**
  * Determine a static evaluation of the given position. The result will be
  * copied to {@link #score}.
  **/
  final void evaluateStatic()
  {
    int[] board = this.board;

    int mid = evaluation;
    // With more than 12 pieces the back-rank guards are valued; otherwise men close to promotion
    // are. Only the exact values 2 and 4 are tested, so kings and marked pieces are ignored.
    if (ownMen+opponentMen > 12)
    {
      if (board[1] == 2)
      {
        if (board[5] == 2)
          mid -= 9;
        if (board[8] == 4)
          mid -= 10;
      }
      if (board[62] == 4) {
        if (board[58] == 4)
          mid += 9;
        if (board[55] == 2)
          mid += 10;
      }
      if (board[3] == 2){
        mid -= 3;
        if (board[1] == 2 && board[10] == 2)
          mid -= 5;
        if (board[5] == 2 && board[12] == 2)
          mid -= 5;
      }
      if (board[60] == 4) {
        mid += 3;
        if (board[62] == 4 && board[53] == 4)
          mid += 5;
        if (board[58] == 4 && board[51] == 4)
          mid += 5;
      }
    }
    else
    {
      // The advancement loop below gives a colour 4 man on row k 1<<(8-k), from 128 on row 1 down
      // to 4 on row 6. It takes 1<<(k+1) for a colour 2 man, from 4 on row 1 up to 128 on row 6,
      // so both sides favour men nearer promotion.
      if (board[55] == 2)
      {
        mid -= 10;
        if (board[62] == 0)
          mid -= 35;
      }
      if (board[53] == 2)
      {
        mid -= 10;
        if (board[62] == 0)
          mid -= 35;
        if (board[60] == 0)
          mid -= 35;
      }
      if (board[51] == 2)
      {
        mid -= 10;
        if (board[58] == 0)
          mid -= 35;
        if (board[60] == 0)
          mid -= 35;
      }
      if (board[49] == 2)
      {
        mid -= 10;
        if (board[58] == 0)
          mid -= 35;
        if (board[56] == 0)
          mid -= 35;
      }
      if (board[8] == 4)
      {
        mid += 10;
        if (board[1] == 0)
          mid += 35;
      }
      if (board[10] == 4)
      {
        mid += 10;
        if (board[1] == 0)
          mid += 35;
        if (board[3] == 0)
          mid += 35;
      }
      if (board[12] == 4)
      {
        mid += 10;
        if (board[5] == 0)
          mid += 35;
        if (board[3] == 0)
          mid += 35;
      }
      if (board[14] == 4)
      {
        mid += 10;
        if (board[5] == 0)
          mid += 35;
        if (board[7] == 0)
          mid += 35;
      }
      // Reward the advancement of the men
      for (int k = 1;k < 7;k++)
        for (int i,j = i = (k<<3)+1-(k&1);j < i+8;j += 2)
          if (board[j] == 4)
            mid += 1<<(8-k);
          else if (board[j] == 2)
            mid -= 1<<(k+1);
    }
    // A positive mid favours colour 4; the sign is flipped when normalGame is false.
    score = normalGame ? mid : -mid;
  }

  /**
  * The recursive alpha-beta search. The position is taken from {@link #board}.
  * The score is left in {@link #score} and the best line of each depth in
  * {@link #principalVariation}.
  **/
  final void search(int depth,int runDepth)
  {
    int[] board = this.board;

    nodeCount++;
    // Find out whether the side to move can move at all
    scanForCaptures();
    if (moveCount == 0)
    {
      // The side to move has no move and loses. Subtracting depth makes a loss found nearer the
      // root score further from zero (32699 at depth 1 against 32695 at depth 5), so quicker wins
      // are preferred.
      score = (((colour == 4)) == normalGame) ? -(32700-depth) : 32700-depth;
      return;
    }
    // Stop at the maximum depth, unless a capture is pending
    if (!jumpMode)
    {
      // runDepth only grows in positions without a pending capture, so captures extend the search
      // beyond maxDepth. Depth 0 is always searched.
      runDepth++;
      if (depth > 0)
        if (runDepth > maxDepth)
        {
          evaluateStatic();
          return;
        }
        else if (runDepth == maxDepth+1-lookahead && maxDepth > lookahead)
          listener.updateAnimation();
    }

    // Start the scan at the square found by scanForCaptures
    int startHeight = startSquare >> 3;
    // scanForCaptures walks the rows in the same order, so pieces before startSquare have no
    // capture (or no move) and can be skipped.
    int startSide = startSquare & 7;
    // Set the limits for the loop over the rows
    int endHeight = 8;
    int direction = 1;
    if (colour == 2)
    {
      endHeight = -1;
      direction = -1;
    }

    savedJumpMode[depth] = jumpMode;
    savedEvaluation[depth] = evaluation;
    principalVariation[depth][0] = 0;
    savedAlpha[depth] = alpha;
    savedBeta[depth] = beta;
    int savedOpponentMen = opponentMen;
    int savedOwnMen = ownMen;

    if (colour == 4)
      savedBest[depth] = -32767;
    else
      savedBest[depth] = 32767;
    for (int i = startHeight;i != endHeight;i += direction)
    {
      // Row starts are 1 for row 0, 8 for row 1 and 17 for row 2.
      int rowStart = (i<<3)+(1^(i&1));
      for (int j = (i == startHeight) ? (startHeight<<3)+startSide : rowStart;j < rowStart+8;j += 2)
      {
        final int content = board[j];
        // Moves are generated and searched one piece at a time, each piece's list starting empty
        // at moveBase.
        moveCount = captureCount = 0;
        if ((content&colour) != 0)
        {
          board[j] = 0;
          if ((content&1) == 0)
            generateMoves(j);
          else
          {
            startJumpSearch(j,7);
            startJumpSearch(j,-7);
            startJumpSearch(j,-9);
            startJumpSearch(j,9);
          }
          board[j] = content;
        }
        if (moveCount != 0)
        {
          savedMoveCount[depth] = moveCount;
          savedCaptureCount[depth] = captureCount;
          int captureListIndex = 0;
          // Try all moves of this piece
          for (int moveListIndex = 0;moveListIndex < moveCount;moveListIndex++)
          {
            // At the root a random 0..7 is added so equal moves are not always ranked alike.
            // evaluation is restored after each move, so the noise does not accumulate.
            if (depth == 0)
              evaluation += nextRandom()&7;
            // Execute the move and remove the captured pieces
            int ix = 0;
            // moveStart is the move's first square relative to moveBase and is used to copy the
            // move into the principal variation.
            int moveStart = moveListIndex;
            int crownBit = 0;
            int from = moveList[moveBase+moveListIndex];
            int piece = board[from];
            board[from] = 0;
            moveListIndex++;
            do
            {
              // Only a man reaching the far row gets crownBit, which becomes the king bit. Every
              // square is checked, so a promotion passed through mid-capture also counts.
              if (((piece&1) == 0) && (crownBit != 1) && (((moveList[moveBase+moveListIndex] < 8) && (colour == 4)) || ((moveList[moveBase+moveListIndex] > 55) && (colour == 2))))
                crownBit = 1;
              moveListIndex++;
              if (jumpMode)
              {
                // One captured square is taken from captureList for every step after the first, in
                // step with the move's squares.
                int capturedSquare = captureList[captureBase+captureListIndex];
                captureListIndex++;
                int captured = board[capturedSquare];
                board[capturedSquare] = 0;
                undoBoard[depth][ix++] = captured;
                undoBoard[depth][ix++] = capturedSquare;
                // Bit 4 means the captured piece is colour 4's. The evaluation is kept from colour
                // 4's side, so it drops by 100 for a man or 300 for a king.
                if ((captured&4) != 0)
                {
                  ownMen--;
                  if ((captured&1) == 0)
                    evaluation -= 100;
                  else
                    evaluation -= 300;
                }
                else
                {
                  opponentMen--;
                  if ((captured&1) == 0)
                    evaluation += 100;
                  else
                    evaluation += 300;
                }
              }
            }
            while (moveList[moveBase+moveListIndex] != 0);
            // Extra points for a promotion
            if (crownBit == 1)
              evaluation += (colour == 4) ? 200 : -200;
            int to = moveList[moveBase+moveListIndex-1];
            // The promotion bonus of 200 is the difference between the king and man values.
            board[to] = piece|crownBit;
            // The child's moves and captures are stacked above this node's lists.
            moveBase += moveCount;
            captureBase += captureCount;
            colour ^= 6;
            search(depth+1,runDepth);
            colour ^= 6;
            // The child search overwrote these fields. moveCount and captureCount must be restored
            // before the bases are lowered by them.
            jumpMode = savedJumpMode[depth];
            evaluation = savedEvaluation[depth];
            moveCount = savedMoveCount[depth];
            captureCount = savedCaptureCount[depth];
            alpha = savedAlpha[depth];
            beta = savedBeta[depth];
            opponentMen = savedOpponentMen;
            ownMen = savedOwnMen;
            captureBase -= captureCount;
            moveBase -= moveCount;
            // Undo the move
            while (ix > 0)
            {
              // Pairs are popped in reverse, square first and then piece, restoring the captured
              // pieces.
              int square = undoBoard[depth][--ix];
              board[square] = undoBoard[depth][--ix];
            }
            // to is cleared before from is refilled, so a move that ends on its own starting
            // square still leaves the piece there.
            board[to] = 0;
            board[from] = piece;

            // See whether this move should be remembered as the best one
            if (colour == 4)
            {
              // Colour 4 maximises and colour 2 minimises. A cutoff returns at once with score
              // still holding the refuting value; the root never cuts off.
              if (score > savedBest[depth])
              {
                if (depth > 0 && score >= beta)
                  return;
                for (int ix2 = 0;;ix2++)
                  if ((principalVariation[depth][ix2] = moveList[moveBase+moveStart+ix2]) == 0)
                    break;
                savedBest[depth] = score;
              }
              if (score > alpha)
                alpha = score;
            }
            else
            {
              if (score < savedBest[depth])
              {
                if (depth > 0 && score <= alpha)
                  return;
                for (int ix2 = 0;;ix2++)
                  if ((principalVariation[depth][ix2] = moveList[moveBase+moveStart+ix2]) == 0)
                    break;
                savedBest[depth] = score;
              }
              if (score < beta)
                beta = score;
            }
            if (abort)
              return;
          }
        }
      }
    }
    if (depth == 0)
      System.out.println("Nodes: "+nodeCount);
    // Without a cutoff, the result is the best score found at this node.
    score = savedBest[depth];
  }

  /**
  * Main search method. Find the best move for colour 4 and store it in {@link #bestMove}.
  * Return 5 if there is no legal move, otherwise 1.
  **/
  final int findBestMove()
  {
    nodeCount = 0;
    pathLength = 0;
    markedCount = 0;
    colour = 4;
    principalVariation[0][0] = 0;
    // Material is counted from colour 4's side, which also sets the piece counts used by search.
    evaluation = countMaterial();
    moveBase = 0;
    // Skip the search if there is only one legal move.
    boolean searchNeeded = true;
    // An index overflow during generation leaves searchNeeded true, so the full search runs
    // instead.
    try
    {
      scanForCaptures();
      if (moveCount == 0)
        return 5;
      collectMoves();
      // If the first move's terminator is the last entry, it is the only legal move and is played
      // without searching.
      int i = 0;
      while (moveList[i] != 0)
        i++;
      searchNeeded = i+1 != moveCount;
    }
    catch (ArrayIndexOutOfBoundsException error) {}
    if (!searchNeeded)
    {
      System.arraycopy(moveList,0,bestMove,0,12);
      return 1;
    }
    // Search from the root
    alpha = -32767;
    beta = 32767;
    search(0,0);
    System.arraycopy(principalVariation[0],0,bestMove,0,12);
    return 1;
  }

  /**
  * Execute the move in {@link #bestMove} and remove the captured pieces from the board.
  * Each captured piece is stored together with its square (shifted left by 4) in the
  * given array; the number of pieces captured is returned.
  **/
  final int applyMoveAndCollect(int[] destinationArray)
  {
    int[] board = this.board;
    int[] bestMove = this.bestMove;

    int movedPiece = 0;
    int crownBit = 0;
    int capturedCount = 0;

    // Remember the moved piece and empty its first square
    int i = bestMove[0];
    movedPiece = board[i];
    board[i] = 0;
    int between;
    // Move each piece of the way and store the pieces captured.
    for (i = 1;;i++)
    {
      if (bestMove[i] != 0)
      {
        // Promotion is detected on any square the move reaches, mid-capture ones included; a king
        // keeps its king bit either way.
        if (((colour == 4) && (bestMove[i] < 8)) || ((colour == 2) && (bestMove[i] > 55)))
          crownBit = 1;
        // The difference between consecutive squares picks the step: a multiple of 7 steps by 7,
        // otherwise by 9. For example, -18 gives -9 and 14 gives 7. Every occupied square in
        // between is captured.
        int diff = bestMove[i]-bestMove[i-1];
        if (diff > 0)
        {
          // positive
          between = bestMove[i-1]+((diff%7 == 0) ? 7 : 9);
          for (;between < bestMove[i];between += diff%7 == 0 ? 7 : 9)
            if (board[between] != 0)
            {
              destinationArray[capturedCount++] = board[between]|(between<<4);
              board[between] = 0;
            }
        }
        else
        {
          // negative
          between = bestMove[i-1]+(diff%7 == 0 ? -7 : -9);
          for (;between > bestMove[i];between += diff%7 == 0 ? -7 : -9)
            if (board[between] != 0)
            {
              destinationArray[capturedCount++] = board[between]|(between<<4);
              board[between] = 0;
            }
        }
      }
      else
        break;
    }

    // Place the piece on its final square and promote to king if necessary
    board[bestMove[i-1]] = movedPiece|crownBit;
    // The move passes to the opponent.
    colour ^= 6;
    return capturedCount;
  }

  /**
  * Method to count the material on {@link #board}.
  **/
  final int countMaterial()
  {
    // Men count 100 and kings 300, positive for colour 4. Marked pieces match no case and are not
    // counted.
    int twos = 0;
    int fours = 0;
    int count = 0;
    int[] board = this.board;

    // Count the material
    for (int i = 0;i < 64;i++)
      switch (board[i])
      {
        case 2 :
          twos++;
          count -= 100;
          break;
        case 3 :
          twos++;
          count -= 300;
          break;
        case 4 :
          fours++;
          count += 100;
          break;
        case 5 :
          fours++;
          count += 300;
          break;
      }
    opponentMen = twos;
    ownMen = fours;
    return count;
  }

  /**
  * State of the pseudo-random number generator.
  **/
  private static int randomState = (BaseScreen.random.nextInt()|1)&32767;
  private static int randomStep = (BaseScreen.random.nextInt()|5)&32767;

  /**
  * Generate a pseudo-random number.
  **/
  private final static int nextRandom()
  {
    // This is a 15-bit multiplicative generator. State and step are both forced odd by |1 and |5,
    // so the product stays odd and the state never reaches 0.
    return randomState = (randomState*randomStep)&32767;
  }

  /**
  * Generate the moves of the man on the given square: simple steps if no capture
  * is available, otherwise captures. Return whether a capture was found.
  **/
  final boolean generateMoves(int square)
  {
    final int opponent = 6^colour;
    int[] board = this.board;

    if (jumpMode)
    {
      boolean canJump = false;

      // promotionRow is compared with landSquare&56, the index of the landing row's first column.
      int promotionRow = colour == 2 ? 56 : 0;
      int direction = 7;

      // Try the directions 7, -9, 9 and -7
      for (int turn = 0;turn < 4;turn++)
      {
        canJump |= tryJump(square,direction,opponent,promotionRow);
        // Directions cycle 7, -9, 9, -7: a positive direction loses 16 and a negative one is
        // negated.
        direction = direction > 0 ? direction-16: -direction;
      }

      return canJump;
    }
    else
    {
      // Generate the simple moves
      int right = 65535;
      int left = right;
      if (colour == 4)
      {
        // Colour 4 men move towards lower indices and colour 2 men towards higher ones.
        if ((square > 7) && (board[square-7] == 0))
          left = square-7;
        if ((square > 9) && (board[square-9] == 0))
          right = square-9;
      }
      else
      {
        if ((square < 57) && (board[square+7] == 0))
          left = square+7;
        if ((square < 54) && (board[square+9] == 0))
          right = square+9;
      }
      if (left != 65535)
      {
        moveList[moveBase+moveCount++] = square;
        moveList[moveBase+moveCount++] = left;
        moveList[moveBase+moveCount++] = 0;
      }
      if (right != 65535)
      {
        moveList[moveBase+moveCount++] = square;
        moveList[moveBase+moveCount++] = right;
        moveList[moveBase+moveCount++] = 0;
      }
      return false;
    }
  }

  /**
  * Try to jump with a man from a square in a given direction.
  * Return whether this is possible.
  **/
  final boolean tryJump(int square,int direction,int opponent,int promotionRow)
  {
    boolean canJump = false;
    final int landSquare = square+(direction<<1);
    int[] board = this.board;

    int victim;
    // landSquare&~63 is 0 only for indices 0..63. The victim must be unmarked, belong to the
    // opponent and have an empty square behind it.
    if ((landSquare&(~63)) == 0)
      if ((((victim = board[square+direction])&8) == 0) && ((victim&opponent) != 0))
        if (board[landSquare] == 0)
        {
          canJump = true;
          // Mark the captured piece
          board[square+direction] |= 8;
          // Path and marked squares are pushed here and popped below, so the shared stacks are
          // balanced when tryJump returns.
          path[pathLength++] = square;
          markedSquares[markedCount++] = square+direction;
          // If the continuation finds no further capture, the landing square ends the move.
          if ((landSquare&56) != promotionRow)
          {
            // No promotion, so simply try to jump on
            if (!generateMoves(landSquare))
              recordMoveList(landSquare);
            board[square+direction] = victim;
            markedCount--;
            pathLength--;
          }
          // Promotion square is reached, so continue capturing as a king.
          else
          {
            // The landing square is now on the path, so recordMoveList(-1) adds no extra square.
            // The path is popped twice to match the two pushes.
            path[pathLength++] = landSquare;
            if (collecting)
            {
              // direction^(~15) turns onto a perpendicular diagonal: 7 becomes -9, -9 becomes 7, 9
              // becomes -7 and -7 becomes 9.
              if (!jumpWithReturn(landSquare,direction^(~15)))
                recordMoveList(-1);
            }
            else
              if (!jumpStep(landSquare,direction^(~15)))
                recordMoveList(-1);
            pathLength--;
            pathLength--;
            markedCount--;
            board[square+direction] = victim;
          }
        }
    return canJump;
  }

  /**
  * Start the capture search of a king from the given square in the given direction.
  * Return whether a capture was found.
  **/
  final boolean startJumpSearch(int square, int direction)
  {
    boolean mandJump = false;

    path[pathLength++] = square;
    // findJumpTarget marks the captured piece and jumpSearchFrom unmarks it at its end, which
    // keeps markedCount balanced.
    if (mandJump = findJumpTarget(square,direction))
      jumpSearchFrom(jumpTarget,direction);
    pathLength--;
    return mandJump;
  }

  /**
  * Continue the capture of a king from the square just jumped to:
  * look for a further capture along the same diagonal and sideways from each square
  * the king may land on. If no capture is found, every landing square ends a move.
  * Finally the last captured piece is unmarked. Return whether a capture was found.
  **/
  private final boolean jumpSearchFrom(int square, int direction)
  {
    boolean mandJump = false;

    path[pathLength++] = square;
    // Further captures along the same diagonal are tried first, then sideways captures from each
    // empty square the king may land on.
    if (mandJump |= findJumpTarget(square,direction))
      jumpSearchFrom(jumpTarget,direction);
    // Look for captures sideways from each landing square
    int landing = square,side = direction^(~15),otherSide = -side;

    while (((landing&(~63)) == 0) && (board[landing] == 0))
    {
      // jumpStep overwrites the last path entry with the landing square, so a recorded move shows
      // where the king turned.
      mandJump |= jumpStep(landing,side);
      mandJump |= jumpStep(landing,otherSide);
      landing += direction;
    }
    pathLength--;
    if (!mandJump)
    {
      // No further capture, so every landing square ends a move.
      int i0 = square;
      while (((i0&(~63)) == 0) && (board[i0] == 0))
      {
        recordMoveList(i0);
        i0 += direction;
      }
    }
    // Unmark the captured piece
    board[markedSquares[--markedCount]] ^= 8;
    return mandJump;
  }

  /**
  * Jump if possible. If that is the case, carry on. Just as above, return whether jumping was possible.
  **/
  private final boolean jumpStep(int square, int direction)
  {
    boolean mandJump = false;
    if (mandJump = findJumpTarget(square,direction))
    {
      path[pathLength-1] = square;
      jumpSearchFrom(jumpTarget,direction);
    }
    return mandJump;
  }

  /**
  * Jump if possible and continue with {@link #jumpSearchWith}.
  * Return whether jumping was possible.
  **/
  private final boolean jumpWithReturn(int square,int direction)
  {
    boolean mandJump = false;
    if (mandJump = findJumpTarget(square,direction))
    {
      path[pathLength-1] = square;
      mandJump |= jumpSearchWith(jumpTarget,direction,true);
    }
    return mandJump;
  }

  /**
  * Continue the capture of a king from the given square, also from every further
  * landing square after a capture. Return whether a capture was found.
  **/
  private final boolean jumpSearchWith(int square,int direction,boolean doReturn)
  {
    boolean mandJump = false;
    path[pathLength++] = square;
    if (mandJump = findJumpTarget(square,direction))
    {
      int next = jumpTarget+direction;
      jumpSearchWith(jumpTarget,direction,true);
      // Also continue from each further landing square
      while ((next&(~63)) == 0 && board[next] == 0)
      {
        // The inner jumpSearchWith unmarks the captured piece at its end. Its entry is still
        // present just above markedCount, so it is marked again before each further landing square
        // is tried.
        board[markedSquares[markedCount++]] |= 8;
        jumpSearchWith(next,direction,true);
        next += direction;
      }
    }
    if (doReturn)
    {
      // Look for captures sideways from each landing square
      int landing = square,side = direction^(~15),otherSide = -side;
      while (((landing&(~63)) == 0) && (board[landing] == 0))
      {
        mandJump |= jumpWithReturn(landing,side);
        mandJump |= jumpWithReturn(landing,otherSide);
        landing += direction;
      }
    }
    pathLength--;
    if (!mandJump)
    {
      // No further capture, so every landing square ends a move.
      int i0 = square;
      while ((i0&(~63)) == 0 && (board[i0] == 0))
      {
        recordMoveList(i0);
        i0 += direction;
      }
    }
    board[markedSquares[--markedCount]] ^= 8;
    return mandJump;
  }

  /*
  * Find a square along a specific diagonal you can jump to. While no capture is known,
  * the empty squares passed are recorded as moves.
  * Put it in jumpTarget, set {@link #jumpMode} accordingly and return true if found.
  */
  private final boolean findJumpTarget(int square, int direction)
  {
    int[] board = this.board;
    int opponent = 6^colour;
    // (target&63)==target keeps the index within 0..63.
    int target = square+direction;
    // While we are on the board:
    while (((target&63) == target) && board[target] != -16)
    {
      if (board[target] == 0)
      {
        // Once any capture is known jumpMode stays true, and empty squares are no longer recorded
        // as simple moves.
        if (!jumpMode) recordMoveList(target);
        target += direction;
      }
      else if ((board[target]&opponent) == 0 || (board[target]&8) != 0)
        break;
      else
      {
        // A capture needs an empty, on-board square right behind the opponent's piece. The first
        // capture resets moveCount and captureCount, discarding simple moves, since captures are
        // mandatory.
        if (((target+direction)&(~63)) == 0 && (board[target+direction] == 0))
        {
          // The first capture found discards the simple moves
          if (!jumpMode)
            moveCount = captureCount = 0;
          board[target] |= 8;
          markedSquares[markedCount++] = target;
          jumpTarget = target+direction;
          jumpMode = true;
          return true;
        }
        break;
      }
    }
    return false;
  }

  /**
  * Append the current path and the given square (if positive) as a move to
  * {@link #moveList}, and the marked squares to {@link #captureList}.
  **/
  private final void recordMoveList(int i)
  {
    int[] moveList = this.moveList;
    final int base = this.moveBase;

    for (int j = 0;j < pathLength;)
    {
      moveList[base+moveCount++] = path[j++];
    }
    // -1 is passed when the last square is already on the path.
    if (i > 0)
      moveList[base+moveCount++] = i;
    moveList[base+moveCount++] = 0;
    // Every recorded move copies all currently marked squares, so captureList grows by markedCount
    // per move.
    for (int j = 0;j < markedCount;)
    {
      captureList[captureBase+captureCount++] = markedSquares[j++];
    }
  }

  /**
  * Determine whether the side to move can capture or move. Sets {@link #jumpMode},
  * {@link #moveCount} (0 or 1) and {@link #startSquare} to the first piece found that
  * can capture, or else to the first piece that can move.
  **/
  final void scanForCaptures()
  {
    int[] board = this.board;
    boolean canMove = false;
    jumpMode = false;
    int i = 0;
    int colour = this.colour;
    int opponent = 6^colour;
    int startHeight = 0;
    int endHeight = 8;
    int step = 1;

    // Colour 2 scans rows from 7 down to 0, matching the order used in search.
    if (colour == 2)
    {
      startHeight = 7;
      endHeight = -1;
      step = -1;
    }

    // Look at all squares
    for (int k = startHeight;k != endHeight;k += step)
      for (int k2,j2 = k2 = (k<<3)+(1^(k&1));j2 < k2+8;j2 += 2)
      {
        // Men are tested for captures in all four directions, backwards included.
        if ((board[j2]&colour) != 0)
          if ((board[j2]&1) == 0)
          {
            // A man: remember the first one that can step forward
            if (!canMove)
              if (colour == 2)
              {
                if ((j2 < 55) && (board[j2+9] == 0) || (board[j2+7] == 0))
                {
                  i = j2;
                  canMove = true;
                }
              }
              else
              {
                if ((j2 > 9) && (board[j2-9] == 0) || (board[j2-7] == 0))
                {
                  i = j2;
                  canMove = true;
                }
              }
            // Capture available from square j2.
            if ((j2 > 14) && ((board[j2-7]&opponent) != 0) && (board[j2-14] == 0)
            || (j2 > 18) && ((board[j2-9]&opponent) != 0) && (board[j2-18] == 0)
            || (j2 < 50) && ((board[j2+7]&opponent) != 0) && (board[j2+14] == 0)
            || (j2 < 46) && ((board[j2+9]&opponent) != 0) && (board[j2+18] == 0))
            {
              // moveCount = 1 only flags that a move exists; it is not the number of moves. The
              // scan stops at the first capturing piece.
              startSquare = j2;
              moveCount = 1;
              jumpMode = true;
              return;
            }
          }
          else
          {
            // A king
            if ((!canMove) && ((j2 > 7) && (board[j2-7] == 0) || (j2 > 9) && (board[j2-9] == 0) || (j2 < 57) && (board[j2+7] == 0) || (j2 < 55) && (board[j2+9] == 0)))
            {
              i = j2;
              canMove = true;
            }
            // Capture available from square j2.
            if ((j2 > 14) && canJumpFrom(j2,-7,opponent,board)
            || (j2 > 18) && canJumpFrom(j2,-9,opponent,board)
            || (j2 < 50) && canJumpFrom(j2,7,opponent,board)
            || (j2 < 46) && canJumpFrom(j2,9,opponent,board))
            {
              startSquare = j2;
              moveCount = 1;
              jumpMode = true;
              return;
            }
          }
      }
    // We arrive here only if no captures are available.
    startSquare = i;
    // If no piece can move, startSquare stays 0.
    moveCount = canMove ? 1 : 0;
    jumpMode = false;
  }

  /**
  * Internal method to scanForCaptures: whether a king on the given square can capture
  * along the given direction.
  **/
  private boolean canJumpFrom(int square,int direction,int opponent,int[] board)
  {
    int pos,limit;
    if (direction > 0)
    {
      pos = square;
      // The limit keeps the square behind on the board. For direction 9 the limit is 46, so square
      // is at most 54 and the square behind at most 63. An off-board -16 matches no opponent and
      // ends the scan with false.
      limit = 64-(direction<<1);
      square += direction;
      while (pos < limit)
      {
        if (board[square] != 0)
        {
          if ((board[square]&opponent) == 0)
            return false;
          else if (board[square+direction] == 0)
            return true;
          else
            return false;
        }
        pos += direction;
        square += direction;
      }
    }
    else
    {
      pos = square;
      // For -7 the limit is 14, so square is at least 8 and the square behind at least 1.
      limit = -(direction<<1);
      square += direction;
      while (pos > limit)
      {
        if (board[square] != 0)
        {
          if ((board[square]&opponent) == 0)
            return false;
          else if (board[square+direction] == 0)
            return true;
          else
            return false;
        }
        pos += direction;
        square += direction;
      }
    }
    // No capture along this diagonal.
    return false;
  }

  /**
  * Pack the position and the search settings into 14 bytes.
  **/
  final byte[] packBoard()
  {
    int position = 1;
    int[] board = this.board;

    int twos = 0;
    int fours = 0;
    int kings = 0;

    // Determine the positions of the pieces
    for (int i = 1;i < 33;i++)
    {
      // Bit n-1 of each mask stands for square n; square 1 sets bit 0.
      int content = board[toBoardIndex(i)];
      if ((content&2) != 0)
        twos |= position;
      if ((content&4) != 0)
        fours |= position;
      if ((content&1) != 0)
        kings |= position;
      position <<= 1;
    }
    byte[] description = new byte[14];
    int twos2 = twos;
    int fours2 = fours;
    int kings2 = kings;
    for (int i = 0;i < 4;i++)
    {
      // Each 32-bit mask is stored low byte first. &255 drops the sign bits that >> spreads.
      description[0+i] = (byte) (twos2&255);
      description[4+i] = (byte) (fours2&255);
      description[8+i] = (byte) (kings2&255);
      twos2 >>= 8;
      fours2 >>= 8;
      kings2 >>= 8;
    }
    // colour (2 or 4) fits in the low 3 bits, with the level given to startSearch shifted above it.
    description[12] = (byte) ((maxDepth+3-lookahead)<<3|colour);
    description[13] = (byte) (normalGame ? 1 : 0);
    return description;
  }
}
