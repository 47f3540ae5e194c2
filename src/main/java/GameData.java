import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Central class for game related data (constants and so on)
 */
public class GameData {
	
	// random number generator
	public static Random rng = new Random(System.currentTimeMillis());
	
	// returns a random non-negative 24-bit int
	public static int nextRandom() {
		// Masking keeps the low 24 bits and clears the sign bit, so the result is always in
		// 0..16777215, even when nextInt() is negative.
		return(rng.nextInt() & 0x00FFFFFF);
	}
	
	public static int stageCount = 9;

	// cosine table in 16.16 fixed point, 36 degree steps
	public static int[] waveOffsets = {
		65535, 53019, 20251, -20251, -53019,
		-65535, -53019, -20251, 20251, 53019
	};
	
	// credits screen table
	public static String[][] creditsTable = null;
	
	// initialize credits screen data
	public static void initCredits() {
		// in this layout some labels are split over two lines
		if(language == 4) {
			// language is read from the save by loadGame, so this must run after loading to pick
			// the right layout; before that it is -1 and the else branch is used. In this layout
			// some rows hold two label strings before the names, so a row's first entry is not
			// always its whole label.
			creditsTable = new String[][] {
				{"Haunted Treasure", "©Example Studio 2k4"},
				{"Version", "01.06.02"},
				{GameScreen.pickByIndex(developedByLabel), "Example Studio"},
				{GameScreen.pickByIndex(producerLabel), "Anna Berg"},
				{GameScreen.pickByIndex(projectDirectorPrefix), GameScreen.pickByIndex(projectSuffix), "Lena Horvat"},
				{GameScreen.pickByIndex(artDirectorSuffix), GameScreen.pickByIndex(artisticSuffix), "Marc Duval"},
				{GameScreen.pickByIndex(graphicArtistLabel), "Hugo Lemaire"},
				{GameScreen.pickByIndex(soundDesignerPrefix), GameScreen.pickByIndex(soundDesignerSuffix), "Tom Keller"},
				{GameScreen.pickByIndex(programmersLabel), "Eric Vance", "Noah Reyes"},
				{GameScreen.pickByIndex(gameDesignersPrefix), GameScreen.pickByIndex(gameDesignersSuffix), "Eric Vance", "Noah Reyes", "Sam K Ortiz", "Marc Duval", "Hugo Lemaire", "Ivan Dorsey"},
				{GameScreen.pickByIndex(levelDesignerPrefix), GameScreen.pickByIndex(levelDesignerSuffix), "Ivan Dorsey"},
				{GameScreen.pickByIndex(testerLabel), "Julie Moreau"}
			};
		} else {
			// Each row is one label followed by one or more names; the first two rows use fixed
			// text rather than localized labels.
			creditsTable = new String[][] {
				{"Haunted Treasure", "©Example Studio 2k4"},
				{"Version", "01.06.02"},
				{GameScreen.pickByIndex(developedByLabel), "Example Studio"}, 
				{GameScreen.pickByIndex(producerLabel), "Anna Berg"}, 
				{GameScreen.pickByIndex(projectManagerLabel), "Lena Horvat"},
				{GameScreen.pickByIndex(artDirectorLabel), "Marc Duval"},
				{GameScreen.pickByIndex(graphicArtistLabel), "Hugo Lemaire"},
				{GameScreen.pickByIndex(soundArtistLabel), "Tom Keller"},
				{GameScreen.pickByIndex(programmersLabel), "Eric Vance", "Noah Reyes"},
				{GameScreen.pickByIndex(gameDesignersLabel), "Eric Vance", "Noah Reyes", "Sam K Ortiz", "Marc Duval", "Hugo Lemaire", "Ivan Dorsey"},
				{GameScreen.pickByIndex(levelDesignerLabel), "Ivan Dorsey"},
				{GameScreen.pickByIndex(testerLabel), "Julie Moreau"},
			};
		}
	}
	
	/////////////////////////////////////////////////
	
	// compiled images name
	public final static String[] imageNames = new String[] {
		"bordures", "explosion", "scoretop", "JavaPowered", "player", 
		"croco", "poulpe", "Infraworlds", "border_items", "requin", 
		"Infraworlds2", "bonus", "tortue", "skull",	"arrow_pause",
		"digits", "zuruck", "retour", "indietro", "atras",
		"bullet", "back_button", "fondu_titre_b", "menu_textbg_left", "vortex",
		"slime", "piece", "mtc", "caisse", "bone",
		"score", "border_corner", "fondu_titre_h", "arrow_hud2", "arrow_hud1",
		"menu_textbg_middle", "menu_arrow", "borderbg", "pixel_bleu", "pixel_jaune"
	};
	// one value per image name
	public final static int[] imageSizes = new int[] {
		1339, 661, 4279, 1058, 365,
		1286, 312, 210, 271, 301,
		212, 388, 286, 309, 201,
		213, 267, 253, 262, 283,
		186, 206, 168, 236, 228,
		171, 167, 156, 178, 1034,
		149, 131, 144, 126, 118,
		152, 133, 112, 89, 87
	};
	
	// name of the store where the save is made
	public static String storeName = "HT";
	
	// score
	public static int score;
	
	// highscore
	public static int highScore = 0;
	
	// second best score
	public static int secondScore = 0;
	
	// third best score
	public static int thirdScore = 0;
	
	// sound names
	public final static String[] endingMusic = {"haunted-ending.mid", "audio/midi"};
	/**
	 * Each sound entry is a pair: the resource name, then its MIME type.
	 */
	public final static String[] levelStartMusic = {"haunted-level-start.mid", "audio/midi"};
	public final static String[] levelLooseMusic = {"haunted-level-loose.mid", "audio/midi"};
	public final static String[] levelFinishMusic = {"haunted-level-finish.mid", "audio/midi"};
	public final static String[] winMusic = {"haunted-win.mid", "audio/midi"};
	public final static String[] gameOverMusic = {"haunted-gameover.mid", "audio/midi"};
	public final static String[] shotSound = {"haunted-shot.amr", "audio/AMR"};
	
	// language index kept in the save, -1 when none
	public static byte language = -1;
	
	/////////////////////////////////////////////////
	
	// texts
	
	// menu text
	public final static String[] languageNames = new String[] {"English", "Français", "Deutsch", "Italiano", "Español"};	
	/**
	 * Every text array has exactly five entries, in the same order as languageNames; adding a
	 * language means extending all of them.
	 */
	public final static String[] playLabel = new String[] {"Play", "Jouer", "Spielen", "Gioca", "Jugar"};
	public final static String[] optionsLabel = new String[] {"Options", "Options", "Optionen", "Opzioni", "Opciones"};
	public final static String[] languageLabel = new String[] {"Language", "Langue", "Sprache", "Lingua", "Idioma"};
	public final static String[] soundLabel = new String[] {"Sound: ", "Son: ", "Sound: ", "Audio: ", "Sonido: "};
	public final static String[] musicLabel = new String[] {"Music: ", "Musique: ", "Musik: ", "Musica: ", "Musica: "};
	public final static String[] vibratorLabel = new String[] {"Vibrator: ", "Vibreur: ", "Vibrator: ", "Vibratore: ", "Vibrador: "};
	public final static String[] onLabel = new String[] {"on", "on", "Ein", "on", "on"};	
	public final static String[] offLabel = new String[] {"off", "off", "Aus", "off", "off"};	
	public final static String[] highscoreLabel = new String[] {"Highscore", "Highscore", "Highscore", "Highscore", "Highscore"};
	public final static String[] highscoresLabel = new String[] {"Highscores", "Highscores", "Highscores", "Highscores", "Highscores" };
	public final static String[] creditsLabel = new String[] {"Credits", "Crédits", "Credits", "Crediti", "Créditos" };	
	public final static String[] developedByLabel = new String[] { "DEVELOPED BY", "DÉVELOPPÉ PAR", "ENTWICKELT VON", "SVILUPPATO DA", "DESARROLLADO POR" };	
	public final static String[] producerLabel = new String[] { "PRODUCER", "PRODUCTEUR", "PRODUZENT", "PRODUTTORE", "PRODUCTOR" };
	public final static String[] projectManagerLabel = new String[] { "PROJECT MANAGER", "CHEF DE PROJET", "PROJEKTMANAGER", "CAPO PRODUZIONE", "" };
	/**
	 * The prefix and suffix arrays have text only in the fifth slot, where the matching
	 * single-line label is empty. initCredits uses the pairs only when language is 4 and the
	 * single labels otherwise.
	 */
	public final static String[] projectDirectorPrefix = new String[] { "", "", "", "", "DIRECTOR DEL" };
	public final static String[] projectSuffix = new String[] { "", "", "", "", "PROYECTO" };
	public final static String[] artDirectorLabel = new String[] { "ART DIRECTOR", "DIRECTEUR ARTISTIQUE", "LEAD ARTIST", "DIRETTORE ARTISTICO", "" };
	public final static String[] artDirectorSuffix = new String[] { "", "", "", "", "DIRECTOR" };
	public final static String[] artisticSuffix = new String[] { "", "", "", "", "ARTÍSTICO" };
	public final static String[] graphicArtistLabel = new String[] { "GRAPHIC ARTIST", "GRAPHISTE", "GRAFIKER", "GRAFICO", "ARTISTA GRÁFICO" };
	public final static String[] soundArtistLabel = new String[] { "SOUND ARTIST", "CONCEPTEUR DE SON", "SOUND-DESIGNER", "RESPONSABILE AUDIO", "" };
	public final static String[] soundDesignerPrefix = new String[] { "", "", "", "", "DISEÑADOR DE" };
	public final static String[] soundDesignerSuffix = new String[] { "", "", "", "", "SONIDO" };
	public final static String[] programmersLabel = new String[] { "PROGRAMMERS", "PROGRAMMEURS", "PROGRAMMIERER", "PROGRAMMATORI", "PROGRAMADORES" };
	public final static String[] gameDesignersLabel = new String[] { "GAME DESIGNERS", "GAME DESIGNERS", "GAME-DESIGNER", "DESIGNER GIOCO", "" };
	public final static String[] gameDesignersPrefix = new String[] { "", "", "", "", "DISEÑADORES DEL" };
	public final static String[] gameDesignersSuffix = new String[] { "", "", "", "", "JUEGO" };
	public final static String[] levelDesignerLabel = new String[] { "LEVEL DESIGNER", "LEVEL DESIGNER", "LEVEL-DESIGNER", "DESIGNER LIVELLO", "" };
	public final static String[] levelDesignerPrefix = new String[] { "", "", "", "", "DISEÑADOR DE" };
	public final static String[] levelDesignerSuffix = new String[] { "", "", "", "", "NIVELES" };
	public final static String[] testerLabel = new String[] { "TESTER", "TESTEUR", "TESTER", "ESECUTORE TEST", "PROBADOR" };
	
	// level message
	public final static String[] loseText = new String[] {"YOU LOSE!", "PERDU!", "VERLOREN", "PERSO!", "PERDIDO!"};
	public final static String[] winText = new String[] {"YOU WIN!", "GAGNÉ!", "GEWONNEN", "VINTO!", "GANADO!"};
	
	// pause menu
	public final static String[] restartLabel = new String[] {"Restart", "Essaie encore", "Noch einmal", "Riprova", "Volver a intentar"};
	public final static String[] pauseLabel = new String[] {"Pause", "Pause", "Pause", "Pausa", "Pausa" };
	public final static String[] continueLabel = new String[] {"Continue", "Continuer", "Fortfahren", "Continua", "Continuar"};
	public final static String[] quitLabel = new String[] { "Quit", "Quitter", "Beenden", "Esci", "Abandonar" };
	
	// level next menu
	public final static String[] nextLevelLabel = new String[] {"Next level", "Prochain Niveau", "Nächster Level", "Livello successivo", "Nivel siguiente"};
	public final static String[] menuLabel = new String[] { "Menu", "Menu", "Menü", "Menu", "Menú" };
	
	// hud messages
	public final static String[] levelPrefix = new String[] {"Level ", "Niveau ", "Level ", "Livello ", "Nivel "};
	
	// bonus taking
	public final static String[] currencySymbol = new String[] {"$", "$", "$", "$", "$"};	
	
	// scores and controls texts
	public final static String[] scoresLabel = new String[] { "Scores", "Scores", "Scores", "Scores", "Scores" };
	public final static String[] controlsLabel = new String[] { "Controls", "Contrôles", "Steuerung", "Comandi", "Controles" };
	public final static String[] leftControlLabel = new String[] { "4 - Left", "4 - Gauche", "4 - Links", "4 - Sinistra", "4 - Izquierda" };
	public final static String[] rightControlLabel = new String[] { "6 - Right", "6 - Droite", "6 - Recht", "6 - Destra", "6 - Derecha" };
	public final static String[] upControlLabel = new String[] { "2 - Up", "2 - Haut", "2 - Oben", "2 - Su", "2 - Arriba" };
	public final static String[] downControlLabel = new String[] { "8 - Down", "8 - Bas", "8 - Unten", "8 - Giù", "8 - Abajo" };
	public final static String[] fireControlLabel = new String[] { "5 - Fire", "5 - Tirer", "5 - Schießen", "5 - Spara", "5 - Disparar" };
	
	// story, ranking, bonus and item texts
	public final static String[] storyLabel = new String[] { "Story", "Histoire", "Geschichte", "Storia", "Historia"};
	public final static String[] firstPlace = new String[] { "1st", "1er", "1.", "1.", "1°"};
	public final static String[] secondPlace = new String[] { "2nd", "2ème", "2.", "2.", "2°"};
	public final static String[] thirdPlace = new String[] { "3rd", "3ème", "3.", "3.", "3°"};
	public final static String[] timeBonusLabel = new String[] { "Time bonus", "Bonus temps", "Zeitbonus", "Extra tmp", "Tmp extra" };
	public final static String[] scoreLabel = new String[] { "Score", "Score", "Punkte", "Punti", "Niv. punt." };
	public final static String[] totalLabel = new String[] { "Total", "Total", "Gesamt", "Punti tot.", "Tot. punt." };
	public final static String[] extraLifeLabel = new String[] { "Extra life", "Vie gagnée", "Xtra-Leben", "Extra vita", "Vida extra" };
	public final static String[] extraLifeItemLabel = new String[] { "Extra life", "Vie gagnée", "Xtra-Leben", "Extra vite", "Vida extra" };
	public final static String[] scorePlusOneLabel = new String[] { "Score + 1", "Score + 1", "Punkte + 1", "Punti + 1", "Puntuación + 1" };
	public final static String[] rearCannonLabel = new String[] { "Rear cannon", "Cannon arrière", "Heckgeschütz", "Cannone posteriore", "Cañón posterior" };
	public final static String[] sideCannonsLabel = new String[] { "Side cannons", "Cannons latéraux", "Seitengeschütz", "Cannoni laterali", "Cañones laterales" };
	public final static String[] fireSpellLabel = new String[] { "Fire spell", "Tempete de feu", "Feuerzauber", "Incantesimo del fuoco", "Ráfaga de disparos" };
	public final static String[] spiritShieldLabel = new String[] { "Spirit shield", "Bouclier spirituel", "Schutzschild", "Schermo di protezione", "Escudo espíritu" };
	public final static String[] magicBulletLabel = new String[] { "Magic bullet", "Boulet magique", "Wundermittel", "Pozione miracolosa", "Bala mágica" };
	
	// story
	public final static String[] storyText = new String[] {
		"The legendary Diamond Islands have been raided by the evil forces of the admiral Gaust who have stolen the sacred treasure. You are the brave captain Dash and at the helm of the Suerte, the fastest ship of the Islands, you  must destroy all the monsters to retake the stolen treasure of the Diamond Islands.",
		"Les légendaires Iles Diamant ont été attaquées par l'armée maléfique de l'amiral Gaust qui a dérobé le trésor sacré. Tu es le courageux capitaine Dash : à la barre de la Suerte, le navire le plus rapide des Iles, tu dois détruire tous les monstres et récupérer le trésor volé des Iles Diamant.",
		"Die legendären Diamanteninseln wurden von üblen Truppen des Admiral Gaust überfallen, die den heiligen Schatz gestohlen haben. Sie sind der tapfere Captain Dash: Am Steuer der Suerte, dem schnellsten Schiff der Inseln, müssen Sie alle Monster vernichten, um den verloren gegangenen Schatz der Diamanteninseln zurückzuholen.",
		"Le leggendarie Isole dei diamanti sono state assalite dalle infami truppe dell'Ammiraglio Gaust rubando il tesoro sacro.  Tu sei il coraggioso Capitano Dash: Alla guida della Suerte, la nave più veloce delle isole, hai il compito di distruggere tutti i mostri per riconquistare il tesoro perduto delle Isole dei diamanti.",
		"Las legendarias Islas Diamond han sido atacadas por las fuerzas malvadas del almirante Gaust, quien ha robado el tesoro secreto. Tú eres el valiente capitán Dash: llevando el timón del navío Suerte, el más rápido de todos los barcos de las islas, debes destruir todos los monstruos y rescatar el tesoro de las Islas Diamond.",
	};
	
	/////////////////////////////////////////////////
	
	// loading
	
	// delete savings
	public static boolean deleteSave() {		
		// Returns false when the store does not exist or cannot be deleted; the exception is
		// swallowed.
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch(Exception p_e) {
			return(false);
		}
		return(true);
	}
		
	// load the save
	public static byte loadGame() {
		RecordStore l_store;
		// Reset before the try so every failure path ends with a zero high score; secondScore and
		// thirdScore are not reset and keep their previous values.
		GameData.highScore = 0;
		try {
			
			// open the record store
			l_store = RecordStore.openRecordStore(storeName, true); 
		
			// check if there is a record
			if(l_store.getNumRecords() == 0) {	
				
				// standard values	
				GameScreen.musicEnabled = true;
				// An empty store means there is no save yet: defaults apply and level 1 is
				// returned.
				GameScreen.soundEnabled = true;
				GameData.language = -1;
				l_store.closeRecordStore();
				return(1);
			}
			
			// load the first record stored	
			byte[] l_saving = l_store.getRecord(1);
			// A valid save is exactly 17 bytes: [0] unlocked level, [1..4] high score, [5..8] second score,
			// [9..12] third score, all lowest byte first, [13] language as a signed byte so -1
			// survives, [14..16] music, sound and vibration flags, where only a stored 1 reads
			// as on. Any other length falls back to defaults.
			if(l_saving == null || l_saving.length != 17) {
				
				// a one-byte record drops the whole store, which must be closed first
				l_store.closeRecordStore();
				if(l_saving != null && l_saving.length == 1) {
					RecordStore.deleteRecordStore(storeName);
				}
				// standard values
				GameScreen.musicEnabled = true;
				GameScreen.soundEnabled = true;
				GameData.language = -1;
				return(1);
			}			
			
			// close the record store
			l_store.closeRecordStore();
			
			// highscore
			GameData.highScore = l_saving[1] & 0xFF;
			// Each byte is masked with 0xFF before shifting so a negative byte does not
			// sign-extend into the higher bytes. Example: bytes 0x10, 0x27, 0, 0 give 0x2710 =
			// 10000.
			GameData.highScore += ((int)(l_saving[2] & 0xFF)) << 8;
			GameData.highScore += ((int)(l_saving[3] & 0xFF)) << 16;
			GameData.highScore += ((int)(l_saving[4] & 0xFF)) << 24;
			
			// second best score
			GameData.secondScore = l_saving[5] & 0xFF;
			GameData.secondScore += ((int)(l_saving[6] & 0xFF)) << 8;
			GameData.secondScore += ((int)(l_saving[7] & 0xFF)) << 16;
			GameData.secondScore += ((int)(l_saving[8] & 0xFF)) << 24;
			
			// third best score
			GameData.thirdScore = l_saving[9]  & 0xFF;
			GameData.thirdScore += ((int)(l_saving[10] & 0xFF)) << 8;
			GameData.thirdScore += ((int)(l_saving[11] & 0xFF)) << 16;
			GameData.thirdScore += ((int)(l_saving[12] & 0xFF)) << 24;
			
			// language at saving
			GameData.language = l_saving[13];
				
			// music enabled?
			GameScreen.musicEnabled = (l_saving[14] == 1);
				
			// sound enabled?
			GameScreen.soundEnabled = (l_saving[15] == 1);
			
			// vibration on?
			GameScreen.vibrationOn = (l_saving[16] == 1);
			
			// Byte 0 is whatever saveGame was given as p_level. Any exception above lands in the
			// catch, and the method returns 1.
			return(l_saving[0]);
			
		} catch(Exception p_e) {			
		}
		
		// standard values
		return(1);
	}
	
	// saving
	public static void saveGame(byte p_level) {
				
		// update highscore
		if(score > GameData.highScore) {
			// Updated before writing so a new best score goes into this save.
			GameData.highScore = score;
		}	
		// The store is deleted and then re-created, so it is empty when reopened and the new
		// record gets id 1, the id loadGame reads. Any exception is caught and ignored, so the
		// caller gets no sign of a failed save.
		RecordStore l_store = null;
		try {
									
			// delete this game
			deleteSave();
						
			// open the record store
			l_store = RecordStore.openRecordStore(storeName, true);		
			// The length must stay 17 to pass the size check in loadGame.
			byte[] l_saving = new byte[17];
			
			// unlocked level, returned by loadGame
			l_saving[0] = p_level;
			
			// highscore
			l_saving[1] = (byte)(highScore & 0xFF);
			// Split lowest byte first, matching loadGame. Example: 10000 = 0x2710 stores 0x10,
			// 0x27, 0, 0.
			l_saving[2] = (byte)((highScore >> 8) & 0xFF);
			l_saving[3] = (byte)((highScore >> 16) & 0xFF);
			l_saving[4] = (byte)((highScore >> 24) & 0xFF);
			
			// second best score
			l_saving[5] = (byte)(secondScore & 0xFF);
			l_saving[6] = (byte)((secondScore >> 8) & 0xFF);
			l_saving[7] = (byte)((secondScore >> 16) & 0xFF);
			l_saving[8] = (byte)((secondScore >> 24) & 0xFF);
						
			// third best score
			l_saving[9] = (byte)(thirdScore & 0xFF);
			l_saving[10] = (byte)((thirdScore >> 8) & 0xFF);
			l_saving[11] = (byte)((thirdScore >> 16) & 0xFF);
			l_saving[12] = (byte)((thirdScore >> 24) & 0xFF);
						
			// language
			l_saving[13] = GameData.language; 
			
			// music enabled?
			l_saving[14] = (byte)((GameScreen.musicEnabled) ? 1 : 0);
						
			// sound enabled?
			l_saving[15] = (byte)((GameScreen.soundEnabled) ? 1 : 0);
			
			// vibration on?
			l_saving[16] = (byte)((GameScreen.vibrationOn) ? 1 : 0);
						
			// add the first record if need be
			if(l_store.getNumRecords() == 0) {
				// Record ids start at 1, so the first record added becomes id 1; setRecord
				// overwrites that same id.
				l_store.addRecord(l_saving, 0, 17);
			} else {
				l_store.setRecord(1, l_saving, 0, 17);
			}
			
			// close the record store
			l_store.closeRecordStore();
			
		} catch(Exception p_e) {
			// a failed write still closes the store, so the next save can delete it
			try { if(l_store != null) l_store.closeRecordStore(); } catch(Exception p_e2) { }
		}
	}
	
}
