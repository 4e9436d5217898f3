/*
 * A Processing sketch for a one-line colour puzzle: a disc moves left and right along a horizontal
 * line, picks up and mixes colours from buckets, and can pass a door only while holding one of
 * that door's colours. Level strings of space-separated tokens are parsed by GameState.setUp into
 * Line objects, each holding buckets, doors, warp points and at most one Player. Each frame,
 * draw() measures elapsed time, runs GameState.update, which updates every Line, and then draws.
 * The key handlers write into the shared KeyState, which Line.update reads and clearTyped resets.
 * Leaving the right edge of the last line sets nextLevel, which draw() turns into a sliding
 * transition to the next level or to EndState.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.util.ArrayList;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PFont;

@SuppressWarnings("serial")
public class Lineland extends PApplet {
	
	final int EMPTY_COLOR = color(60);
	final int C_RED = color(200, 0, 0);
	final int C_GREEN = color(0, 200, 0);
	final int C_BLUE = color(0, 0, 200);
	/**
	 * ADD sums each channel and clamps it at 255, so red (200,0,0) plus blue (0,0,200) gives
	 * magenta (200,0,200); the other two mixes work the same way.
	 */
	final int C_MAGENTA = blendColor(C_RED, C_BLUE, ADD);
	final int C_YELLOW = blendColor(C_RED, C_GREEN, ADD);
	final int C_CYAN = blendColor(C_BLUE, C_GREEN, ADD);
	
	Minim minim;
	AudioSample pickup;
	AudioSample putdown;
	AudioSample bump;
	AudioSample slide;
	AudioPlayer music;
	PFont font1, font2, font3;
	GameState gameState, nextGameState;
	IntroState introState;
	KeyState keys;
	boolean nextLevel = false;
	boolean transition = false;
	/**
	 * elapsed is in milliseconds and only Player.update uses it, to scale acceleration.
	 */
	long lastUpdate, elapsed; // time since last update
	/**
	 * Index into levels; -1 means the intro or end screen, so the next increment lands on
	 * levels[0].
	 */
	int level;
	/**
	 * Left edge of the incoming state during a slide, counting down from width to 0.
	 */
	int transitionX;
	
	class Door {
		ArrayList<Integer> colors;
		float x;
		int numcolors;
		Door(float x, ArrayList<Integer> colors) {
			this.x = x;
			this.colors = colors;
			numcolors = colors.size();
		}
		public void draw() {
			fill(200);
			// The door is drawn in the line's translated space, so y = 0 is the line's centre.
			rect(x - 15, -30, 30, 60);
			int y = -20;
			for (int c : colors) {
				fill(c);
				// Integer division: with 3 colours each stripe is 13 px, so the stripes cover 39
				// of the 40 px.
				rect(x - 8, y, 16, 40 / numcolors);
				y += 40 / numcolors;
			}
		}
		/**
		 * Both boxes are centred on height / 2, so they always overlap vertically and only the x
		 * spans decide. It returns true when the player's left edge lies inside the door's span,
		 * or when the right edge has reached the door's left side while the left edge has not
		 * passed its right side.
		 */
		public boolean intersects(Player p) {
			float p_left = p.x - p.OUT_RADIUS;
			float p_top = height / 2 - p.OUT_RADIUS;
			float p_right = p.x + p.OUT_RADIUS;
			float p_bottom = height / 2 + p.OUT_RADIUS;
			float b_left = x - 15;
			float b_top = height / 2 - 30;
			float b_right = x + 15;
			float b_bottom = height / 2 + 30;
			if ((p_left >= b_left && p_top >= b_top && p_left <= b_right && p_top <= b_bottom)
				|| (p_right >= b_left && p_bottom >= b_top && p_left <= b_right && p_top <= b_bottom))
				return true;
			else
				return false;
		}
	}
	
	class WarpPoint {
		final int dest;
		final boolean exitRight;
		final boolean enterRight;
		final boolean empty;
		final boolean any;
		final int c;
		/**
		 * Made from a '_' or '*' token: true accepts only an empty player, false sets any so that
		 * every player is accepted.
		 */
		WarpPoint(int dest, boolean enterRight, boolean exitRight, boolean b_empty) {
			this.dest = dest;
			this.exitRight = exitRight;
			this.enterRight = enterRight;
			empty = b_empty;
			any = !empty; // any is the opposite of empty
			c = EMPTY_COLOR;
		}
		/**
		 * Colour warp: accepted only when colorsEqual matches the player's colour to c.
		 */
		WarpPoint(int dest, boolean enterRight, boolean exitRight, int c) {
			this.dest = dest;
			this.exitRight = exitRight;
			this.enterRight = enterRight;
			empty = false;
			any = false;
			this.c = c;
		}
		/* draw warppoint - only if not an 'empty' warppoint */
		public boolean draw(int up) {
			if (!empty) {
				fill(c);
				// A marker on the right edge marks a warp entered by leaving to the right, and one
				// on the left edge a warp entered by leaving to the left.
				if(enterRight == true)
					rect(width - 20,-(10 + up),20,10);
				else
					rect(0,-(10 + up),20,10);
				return true; // incrementing up in Line::draw
			}
			return false; // not incrementing for empty warppoints
		}
	}
	
	class Bucket {
		int OFFSET = 60; 
		final int OUT_RADIUS = 20;
		final int IN_RADIUS = 15;
		final int TRI_LENGTH = 20;
		final int BASE_COLOR = color(140);
		boolean isDrop;
		/**
		 * empty holds the fill level: 0 empty, 1 partial (only the top half coloured), 2 full.
		 */
		int x, holding, empty;
		ArrayList<Integer> positions; /* used for multiple lines*/
		Bucket(int pos) { /* empty */
			holding = EMPTY_COLOR;
			x = pos;
			empty = 0; // EMPTY
		}
		Bucket(int pos, boolean is_drop) { /*empty drop*/
			this(pos);
			isDrop = is_drop;
		}
		Bucket(int pos, int color, int empt) { /* filled */
			this(pos);
			holding = color;
			empty = empt;
		}
		Bucket(int pos, int color, boolean is_drop, int empt) { /* filled drop */
			this(pos);
			holding = color;
			isDrop = is_drop;
			empty = empt;
		}
		/**
		 * Joined bucket from 'm' tokens. It sits at the average of its positions, e.g. 415 and 747
		 * give x = 581, and pipes run down to every position.
		 */
		Bucket(ArrayList<Integer> positions_arraylist, int color, int empt) { /* the arraylist keeps the x positions
			this bucket is connected to */
			this.holding = EMPTY_COLOR;
			assert(positions_arraylist.size() > 0);
			int sum = 0;
			for (int i = 0; i < positions_arraylist.size(); i++)
				sum += positions_arraylist.get(i);
			this.x = sum / positions_arraylist.size();
			if (color == EMPTY_COLOR) {
				this.empty = 0;
			} else {
				this.holding = color;
				this.empty = empt;
			}
			this.positions = positions_arraylist;
			// The doubled OFFSET also makes drawVertLine draw pipes twice as long.
			OFFSET *= 2; // drawn higher than single buckets
		}
		public void draw() { /*draw vertical line and half-circle*/
			ellipseMode(CENTER);
			fill(BASE_COLOR);
			if (positions == null)
				drawVertLine(x);
			else
				drawMultipleLines();
			ellipse(x, 0 - OFFSET, 40, 40); // draw outer circle 
			fill(holding);
			arc(x, 0 - OFFSET, 30, 30, 0, PI); // draw top arc
			if (empty == 1) // 1 is PARTIAL
				fill(EMPTY_COLOR);
			arc(x, 0 - OFFSET, 30, 30, PI, PI + PI);
			if (isDrop) {
				fill(BASE_COLOR);
				beginShape();
				vertex(x, 10);
				vertex(x - TRI_LENGTH, -10);
				vertex(x + TRI_LENGTH, -10);
				endShape(CLOSE);
			}
		}
		public void drawMultipleLines() {
			for (int i = 0; i < positions.size(); i++) {
				drawVertLine(positions.get(i));
				drawHorzLine(positions.get(i));
			}
		}
		public void drawVertLine(int lineX) {
			rect(lineX - 6, 0 - OFFSET, 12, OFFSET - 5); // draw vertical line
		}
		public void drawHorzLine(int lineX) {
			rect(lineX - 6, 0 - OFFSET, x - lineX, 12); // draw horizontal line
		}
		public void fillUp(int color, int empt) {
			holding = color;
			empty = empt;
		}
		public int isEmpty() {
			return empty;
		}
		/**
		 * Hands out the held colour and resets the bucket; an empty bucket returns EMPTY_COLOR and
		 * keeps its state.
		 */
		public int empty() {
			if (empty == 0) // EMPTY
				return EMPTY_COLOR;
			int toRet = holding;
			holding = EMPTY_COLOR;
			empty = 0;
			return toRet;
		}
		/**
		 * Only acts when the player's centre is within 12 px of this pipe. A full or partial
		 * bucket fills an empty player, and two partials blend into a full colour for the player.
		 * An empty bucket takes whatever the player holds. empt is saved first because empty()
		 * zeroes the field. The putdown sound plays whenever the bucket was not empty, even if
		 * nothing moved.
		 */
		private void transfer(Player player, int lineX) {
			if (player.x >= lineX - 12 && player.x <= lineX + 12) {
				if(isEmpty() != 0) { // if not empty
					if(player.isEmpty() == 0) { // player is empty
						int empt = empty;
						player.fillUp(empty(), empt); // fill up player
					} else if (player.isEmpty() == 1 && isEmpty() == 1) // PARTIAL, PARTIAL
						player.fillUp(blendColor(empty(), player.empty(), ADD), 2);
					putdown.trigger();
				} else if (isEmpty() == 0 && player.isEmpty() != 0) { // bucket empty, player holding
					int empt = player.empty;
					fillUp(player.empty(), empt);
					pickup.trigger();
				}
			}
		}
		public void transfer(Player player) {
			// Drop buckets cannot be filled by hand; they only give their colour through
			// forceDrop.
			if (isDrop) return;
			// A joined bucket can be reached from any of its pipes.
			if (positions != null) 
				for (int i = 0; i < positions.size(); i++)
					transfer(player, positions.get(i));
			else
				transfer(player, x);
		}
		/**
		 * Runs every frame for drop buckets, with no key, so standing over one takes its colour
		 * automatically under the same empty or partial-partial rules as transfer.
		 */
		public void forceDrop(Player player) {
			if (player.x >= x - 12 && player.x <= x + 12) {
				if (isEmpty() != 0) { // if bucket is not empty
					if (player.isEmpty() == 0) {  // if player is empty
						int empt = empty;
						player.fillUp(empty(), empt); // fill up player
						putdown.trigger();
					} else if (player.isEmpty() == 1 && isEmpty() == 1) { // PARTIAL, PARTIAL
						player.fillUp(blendColor(empty(), player.empty(), ADD), 2);
						putdown.trigger();
					}
				}
			}
		}
	}
	
	class Player {
		final int OUT_RADIUS = 18;
		final int IN_RADIUS = 13;
		final int BASE_COLOR = color(160);
		final float MAX_SPEED = 4.f;
		final float ACCEL = 22.f;
		float x, accel, dx;
		int holding, empty;
		Player(float pos) { /* empty */
			accel = 0;
			dx = 0;
			holding = EMPTY_COLOR;
			x = pos;
			empty = 0; // EMPTY
		}
		Player(float pos, int color, int empt) { /* filled */
			this(pos);
			holding = color;
			empty = empt;
		}
		public void fillUp(int color, int empt) {
			holding = color;
			empty = empt;
		}
		public int isEmpty() {
			return empty;
		}
		/**
		 * Bounces the player: the velocity is reversed and the centre is placed OUT_RADIUS from
		 * obstacle x on the given side, so the disc's edge touches it.
		 */
		public void collide(float obstX, boolean rightOf) {
			dx = -dx;
			x = obstX + (rightOf ? OUT_RADIUS : -OUT_RADIUS);
			bump.trigger();
		}
		public int empty() {
			if (empty == 0) // EMPTY
				return EMPTY_COLOR;
			int toRet = holding;
			holding = EMPTY_COLOR;
			empty = 0;
			return toRet;
		}
		public void update() {
			float accel = 0;
			if (keys.left > 0)
				accel = -ACCEL;
			else if (keys.right > 0)
				accel = +ACCEL;
			// Per-frame step, not scaled by time: at 16 ms from rest, 22 * 0.016 = 0.352, so dx =
			// 0.317. Held, dx settles where dx = (dx + 0.352) * 0.9, about 3.17 px per frame.
			// Longer frames hit the 4 px cap.
			dx = (dx + accel * (elapsed / 1000.f)) * 0.9f; // accelerate, then damp the velocity
			dx = constrain(dx, -MAX_SPEED, +MAX_SPEED);
			x += dx;
		}
		public void draw() {
			ellipseMode(CENTER);
			fill(BASE_COLOR);
			ellipse(x, 0, OUT_RADIUS * 2, OUT_RADIUS * 2); // draw outer circle *2 for radius
			fill(holding);
			arc(x, 0, IN_RADIUS * 2, IN_RADIUS * 2, 0, PI); // draw top arc *2 for radius
			if (empty == 1) // 1 is PARTIAL
				fill(EMPTY_COLOR);
			arc(x, 0, IN_RADIUS * 2, IN_RADIUS * 2, PI, PI + PI); // draw bottom arc
		}
	}
	
	class Line {
		static final int LINE_HEIGHT = 10;
		ArrayList<Bucket> buckets;
		ArrayList<Door> doors;
		ArrayList<WarpPoint> warps;
		Player player;
		/**
		 * Index of this line within lines; isFirst and isLast compare against it.
		 */
		final int pos; // the position in the entire Lineland
		/**
		 * The same array is shared by every Line of a GameState, so warp can hand the player to
		 * any line by index.
		 */
		final Line[] lines;
		Line(int pos, Line[] lines) {
			this.pos = pos;
			this.lines = lines;
			buckets = new ArrayList<Bucket>();
			doors = new ArrayList<Door>();
			warps = new ArrayList<WarpPoint>();
			player = null;
		}
		public void setPlayer(Player player) {
			this.player = player;
		}
		public Player unsetPlayer() {
			Player toRet = player;
			player = null;
			return toRet;
		}
		public boolean isFirst() {
			if (pos == 0) return true;
			return false;
		}
		public boolean isLast() {
			if (pos == lines.length - 1) return true;
			return false;
		}
		/*transfer Player's control to other line*/
		public void warp(WarpPoint warp) {
			Player p = unsetPlayer();
			// exitRight places the player at the destination's left edge (x = 0); otherwise it
			// appears at the right edge.
			p.x = warp.exitRight ? 0 : width;
			lines[warp.dest].setPlayer(p);
		}
		/*update nothing if player is not initialized*/
		public void update() {
			// Order per frame: move, block at doors, wall at the left of the first line, warps or
			// level end past either edge, automatic drops, then a space-triggered transfer.
			if (player != null) {
				player.update();
				for (Door d : doors)
					if (d.intersects(player)) {
						boolean passes = false;
						for (int tmpcolor : d.colors)
							passes = passes || colorsEqual(tmpcolor, player.holding);
						if (!passes) {
							// collision at the player's edge
							if (player.x < d.x) {
								player.collide(d.x - 15, false);
							} else {
								player.collide(d.x + 15, true);
							}
							
						}
					}
				// Only the first line has a solid left wall; on other lines the player can move
				// past the edge and reach a left-entered warp.
				if (isFirst() && player.x < player.OUT_RADIUS) { // if first and if feet is at the edge
					player.collide(0, true);
				}
				if (player.x < - player.OUT_RADIUS) {
					for (WarpPoint w : warps)
						// enter a warp point if: 1) it is empty. 2) it is any
						//						  3) its color is the same as the player
						if ((player.isEmpty() == 0 && w.empty || w.any || colorsEqual(player.holding, w.c))
								&& !w.enterRight) {
							warp(w);
							// The player now belongs to another line, so this line must stop using
							// it.
							return;
						}
				} else if (player.x > width + (player.OUT_RADIUS)) {
					// check if it's the level end area
					if (isLast()) {
						// Reaching right of the last line ends the level; the player is dropped so
						// nothing more happens on this state.
						nextLevel = true; // handled in the main draw function
						player = null;
						return;
					}
					for (WarpPoint w : warps)
						if ((player.isEmpty() == 0 && w.empty || w.any || colorsEqual(player.holding, w.c))
								&& w.enterRight) {
							warp(w);
							return;
					}
				}
				for (Bucket b : buckets)
					if (b.isDrop)
						b.forceDrop(player);
				// The space key is 2 only for the update in which it was first pressed, so one
				// press makes one transfer attempt.
				if (keys.space == 2) { // just typed (i.e. read yet to change)
					for (Bucket b : buckets)
						b.transfer(player);
				}
			}
		}
		public void draw() {
			fill (100);
			rect(0, -LINE_HEIGHT / 2, width, LINE_HEIGHT);
			// Warp markers start 5 px above the line and stack up by LINE_HEIGHT for each drawn
			// one.
			int up = 5; // offset, will increase by LINE_HEIGHT
			for (WarpPoint w : warps)
				if (w.draw(up)) 
					up += LINE_HEIGHT; // stack drawn warp markers above each other
			for (Bucket b : buckets)
				b.draw();
			if (player != null)
				player.draw(); // careful about null pointers
			for (Door d : doors)
				d.draw();
		}
	}
	
	class GameState {
		/**
		 * Grouping key for 'm' tokens: tokens with the same id, colour and fill level form one
		 * joined bucket.
		 */
		class Multi {
			int id, c, empty;
			Multi(int id, int c, int empt) {
				this.id = id;
				this.c = c;
				this.empty = empt;
			}
			@Override
			public int hashCode() {
				// Built from the same three fields that equals compares, so equal keys hash alike.
				return (31 * id ^ c ^ empty);
			}
			@Override
			public boolean equals(Object o) {
				if (o == null) return false;
				if (o == this) return true;
				if (!(o instanceof Multi)) return false;
				Multi M = (Multi) o;
				if (id == M.id && c == M.c && empty == M.empty) return true;
				return false;
			}
		}
		String[] level;
		Line[] lines;
		HashMap<Multi, ArrayList<Integer>> bucketMap;
		/**
		 * Any character other than '0' or '1', including a missing fill digit, counts as full.
		 */
		public int intEmpty(char empt) {
			if (empt == '0')
				return 0; // EMPTY
			else if (empt == '1')
				return 1; // PARTIAL
			return 2; // FULL
		}
		GameState(String[] strlevel) {
			level = strlevel;
			lines = new Line[level.length];
		}
		/*setUp()*/
		public void setUp() {
			// Rebuilds every line from the level strings, so calling it again, as the R key does,
			// resets the level.
			for (int i = 0; i < level.length; i++) {
				String[] tokens = split(level[i], " ");
				lines[i] = new Line(i, lines);
				// Reset for each line, so joined buckets never span lines.
				bucketMap = new HashMap<Multi, ArrayList<Integer>>();
				// First pass: count the tokens that take a horizontal slot; warps are off-line and
				// take none.
				int numSpaces = 0;
				for (int j = 0; j < tokens.length; j++) {
					String token = tokens[j];
					assert token.length() > 0;
					switch (tokens[j].charAt(0)) {
					case 'p': // player
					case 'd': // door
					case 'b': // bucket
					case 'o': // overflow bucket
					case 'm':
						numSpaces++;
						break;
					case 'w': // warppoint
						break;
					default:
						println("Invalid token in level: " + token); // println is short for System.out.println
						exit();
					}
				}
				int spaceLength = width / numSpaces; // number of pixels available
				// Items sit in slot centres: "p bB1 dB" at width 1000 gives slots of 333 and x =
				// 166, 499, 832.
				int spaceCounter = spaceLength / 2;
				for (int j = 0; j < tokens.length; j++) {
					String token = tokens[j];
					switch (token.charAt(0)) {
					case 'p':
						lines[i].setPlayer(new Player(spaceCounter));
						spaceCounter += spaceLength;
						break;
					case 'd':
						assert token.length() >= 2; // 'd' + 1 extra color
						ArrayList<Integer> colors = new ArrayList<Integer>();
						for (int strcount = 1; strcount < token.length(); strcount++) // start from 1, cuz 0 is 'd' for door
							colors.add(getColor(token.charAt(strcount)));
						lines[i].doors.add(new Door(spaceCounter, colors));
						spaceCounter += spaceLength;
						break;
					case 'b':
						assert token.length() >= 3;
						// b<colour><fill>: '_' makes an empty bucket and ignores the fill digit.
						char ch = token.charAt(1);
						if (ch == '_')
							lines[i].buckets.add(new Bucket(spaceCounter));
						else
							lines[i].buckets.add(new Bucket(spaceCounter, getColor(ch), intEmpty(token.charAt(2))));
						spaceCounter += spaceLength;
						break;
					case 'o':
						assert token.length() >= 3;
						ch = token.charAt(1);
						if (ch == '_')
							lines[i].buckets.add(new Bucket(spaceCounter, true));
						else
							lines[i].buckets.add(new Bucket(spaceCounter, getColor(ch), true, intEmpty(token.charAt(2))));
						spaceCounter += spaceLength;
						break;
					case 'm':
						assert token.length() >= 4;
						// m<id><colour><fill>; the id character's code is the group number. The
						// bucket is built only after the line is parsed.
						storeBucket(spaceCounter, token.charAt(1), getColor(token.charAt(2)), intEmpty(token.charAt(3)));
						spaceCounter += spaceLength;
						break;
					case 'w':
						// w<colour><dest digit><'r' to enter rightward><'l' to appear at the left
						// edge>; dest must be a single digit.
						assert token.length() >= 5;
						ch = token.charAt(1);
						int dest = token.charAt(2) - '0'; // char '0' - '9' to integers 0 - 9
						boolean enterRight = (token.charAt(3) == 'r') ? true : false;
						boolean exitRight  = (token.charAt(4) == 'l') ? true : false;
						// If color is _, only empty is accepted. If color is *, any color is accepted.
						if (ch == '_') { // only accept warppoint when empty
							lines[i].warps.add(new WarpPoint(dest, enterRight, exitRight, true));
						} else if (ch == '*') { // accept any color
							lines[i].warps.add(new WarpPoint(dest, enterRight, exitRight, false));
						} else { // only accept the same color
							lines[i].warps.add(new WarpPoint(dest, enterRight, exitRight, getColor(ch)));
						}
						break;
					default:
						println("Invalid token in level: " + token); // println is short for System.out.println
						exit();
					}
				}
				// Each group becomes one Bucket joined to all its collected positions.
				for (Multi m : bucketMap.keySet())
					lines[i].buckets.add(new Bucket(bucketMap.get(m), m.c, m.empty));
			}
		}
		private void storeBucket(int spaceCounter, int id, int color, int empty) {
			Multi m = new Multi(id, color, empty);
			// A new key starts its position list; a repeated key appends to the existing one.
			if (bucketMap.get(m) == null) {
				ArrayList<Integer> newarr = new ArrayList<Integer>();
				newarr.add(spaceCounter);
				bucketMap.put(m, newarr);
			} else {
				bucketMap.get(m).add(spaceCounter);
			}
		}
		public int getColor(char c) {
			switch (c) {
			case 'B':
				return C_BLUE;
			case 'M':
				return C_MAGENTA;
			case 'R':
				return C_RED;
			case 'G':
				return C_GREEN;
			case 'Y':
				return C_YELLOW;
			case 'C':
				return C_CYAN;
			case '_':
				return EMPTY_COLOR;
			}
			println("Unknown color: " + c);
			// An unknown colour is printed and treated as empty.
			return EMPTY_COLOR; /* unknown colors fall back to empty */
		}
		public void update() {
			for (int i = 0; i < lines.length; i++)
				lines[i].update();
			// Marks the keys consumed so the main draw clears typed states after this update.
			keys.read = true;
		}
		public void draw() {
			for (int i = 0; i < lines.length; i++) {
				pushMatrix();
				// Spaces the lines evenly: two lines at height 600 sit at y = 200 and 400.
				translate(0, (i + 1) * (height / (lines.length + 1)));
				lines[i].draw();
				popMatrix();
			}
		}
	}
	
	class IntroState extends GameState {
		/**
		 * A single line with only the player, so walking off the right edge starts the first
		 * level.
		 */
		IntroState() {
			super(new String[] {
					"p"
				});
		}
		@Override
		public void draw() {
			super.draw();
			fill(255);
			textAlign(LEFT);
			textFont(font1, 150);
			text("Lineland", 50, 150);
			textFont(font2);
			textAlign(CENTER);
			text("Go Right!", width/2, height/2 + 72);
			text("Move using \u2190 and \u2192", width/2, height/2 + 108);
			text("Interact using [SPACE]", width/2, height/2 + 144);
		}
	}
	
	class EndState extends GameState {
		EndState() {
			// A showcase line with one full bucket of each colour and an empty one; leaving right
			// starts the game again.
			super(new String[] {
					"p bR2 bG2 bB2 bM2 bC2 bY2 b_0"
				});
		}
		@Override
		public void draw() {
			super.draw();
			fill(255);
			textAlign(LEFT);
			textFont(font1, 150);
			text("FIN", 50, 150);
			textFont(font2);
			textAlign(CENTER);
			text("Designed and programmed by:", width/2, height/2 + 72);
			text("Alex Doe \u2194 Sam Roe \u2194 Kim Poe \u2194 Lee Moe", width/2, height/2 + 108);
			text("Sound by Pat Voe", width/2, height/2 + 180);
			textFont(font3);
			text("Example Arcade Guild, 2011", width/2, height/2 + 252);
			textAlign(RIGHT);
			text("Play again \u2192", width - 30, height/2 + 30);
		}
	}
	
	class KeyState {
		/**
		 * left and right: 1 held, 2 released but still counted for one update, then cleared to 0.
		 */
		int right = 0;
		int left = 0;
		// space: 1: released, 2: just typed, 3: held down
		int space = 1;
		boolean read = false;
		/**
		 * Runs after an update has read the keys, so a release or a fresh space press affects
		 * exactly one update.
		 */
		public void clearTyped() {
			read = false;
			right = (right == 2 ? 0 : right);
			left = (left == 2 ? 0 : left);
			space = (space == 2 ? 0 : space);
		}
	}
	public void setup() {
		size(1000, 600);
		noStroke();
		smooth();
		font1 = loadFont("font1.vlw");
		font2 = loadFont("font2.vlw");
		font3 = loadFont("font3.vlw");
		// Starts before levels[0] so the intro's exit increments into the first level.
		level = -1;
		gameState = new IntroState();
		keys = new KeyState();
		gameState.setUp();
		minim = new Minim(this);
		pickup = minim.loadSample("pickup.wav");
		putdown = minim.loadSample("drop.wav");
		bump = minim.loadSample("bump.wav");
		slide = minim.loadSample("slide.wav");
		music = minim.loadFile("lineland.mp3", 2048);
		music.loop();
	}
	public void draw() {
		long now = millis();
		// The first frame measures from 0, so its elapsed is the time since start.
		elapsed = now - lastUpdate; // correct the time
		lastUpdate = now;
		background(60);
		// If the player reaches the end of a level, prepare the next state and slide over to it
		if (nextLevel) {
			// Reaching past the last level shows EndState and resets level to -1 so play restarts
			// from levels[0].
			level++;
			if (level == levels.length) {
				nextGameState = new EndState();
				level = -1;
			} else {
				nextGameState = new GameState(levels[level]); // goes to next level
			}
			nextGameState.setUp();
			transitionX = width;
			nextLevel = false;
			transition = true;
			slide.trigger();
		}
		if (transition) {
			pushMatrix();
			// The old state moves left as the new one slides in from the right; at 8 px per frame
			// a 1000 px slide takes 125 frames.
			translate(-(width - transitionX), 0);
			gameState.draw();
			popMatrix();
			pushMatrix();
			translate(transitionX, 0);
			nextGameState.draw();
			popMatrix();
			if (transitionX == 0) {
				transition = false;
				gameState = nextGameState;
				nextGameState = null;
			} else {
				transitionX -= 8;
				// Clamps so the slide ends exactly at 0 even when width is not a multiple of 8.
				if (transitionX < 0) transitionX = 0;
			}
			// No updates run during a slide, so neither state's player can move.
			return;
		}
		// finished transitioning; no longer in between levels
		gameState.update();
		if (keys.read) keys.clearTyped();
		gameState.draw();
		fill(160);
		textFont(font3);
		textAlign(RIGHT);
		text("Press R to reset", width - 20, height - 20);
	}
	public void keyPressed() {
		if (key == 'r') 
			gameState.setUp();
		else if (key == ' ')
			keys.space = (keys.space == 1 ? 2 : 3); // distinguishes a fresh press from a hold
		else if (key == CODED) {
			if (keyCode == LEFT)
				keys.left = 1;
			else if (keyCode == RIGHT)
				keys.right = 1;
		}
	}
	public void keyReleased() {
		if (key == CODED) {
			if (keyCode == LEFT)
				keys.left = 2;
			else if (keyCode == RIGHT)
				keys.right = 2;
		} else if (key == ' ') { // only after being pressed can space be released
			keys.space = 1;
		}
	}
	
	final int COLOR_DIFF = 3;
	public boolean colorsEqual(int c1, int c2) {
		// Extracts red, green and blue with shifts and masks, ignores alpha, and counts colours as
		// equal when every channel differs by less than 3.
		if (abs(((c1 >> 16) & 0xff) - ((c2 >> 16) & 0xff)) < COLOR_DIFF &&
			abs(((c1 >> 8) & 0xff) - ((c2 >> 8) & 0xff)) < COLOR_DIFF &&
			abs((c1 & 0xff) - (c2 & 0xff)) < COLOR_DIFF) // & 0xff is for the blue bits (ARGB)
				return true;
		return false;
	}
	
	@Override
	public void stop()
	{
		// Releases every sample and the music before stopping Minim, then lets PApplet stop.
		pickup.close();
		putdown.close();
		bump.close();
		slide.close();
		music.close();
		minim.stop();
		
		super.stop();
	}
	
	/**
	 * Each level is an array of line strings in top-to-bottom order; every level here has one
	 * line.
	 */
	String[][] levels = {
			{ // 1
				"p bB1 dB",
			},
			{ // 2
				"p bB1 bR1 dM",
			},
			{ // 3
				"p bG1 dG bB1 b_0 dB",
			},
			{ // 4
				"bR1 dBM p bB1 dM",
			},
			{ // 5
				"p bM1 m1_0 d_ m1_0 dM",
			},
			{ // 6
					"p bR1 b_0 m1B1 dB m1B1 dM",
			},
			{ // 7
					"p bR1 bR1 dRC bG1 bG1 m1_0 dY m1_0 b_0 bB1 dR",
			},
			{ // 8
				"p bG1 bB1 dBC bR1 m1_0 dM m1_0 b_0 bB1 dC",
			},
			{ // 9
					"p bB1 bG1 bR1 m1_0 dR m1_0 b_0 m2_0 dB b_0 m2_0 b_0 dG m2_0 dC",
			},
			{ // 10
				"p bB1 bM1 m1_0 dBC m1_0 m2_0 b_0 b_0 dBY oG1 dCY m2_0 bG1 oR1 dM",
			}
	};
	
	public static void main(String args[])
	{
		// Starts the sketch by class name with the given window background.
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "Lineland" });
	}
}
