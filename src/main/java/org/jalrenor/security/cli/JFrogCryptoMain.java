/*
 * Command-line tool that generates key pairs and encrypts, decrypts or validates text with a key
 * file, returning a numeric status instead of throwing. execute takes the first argument as a
 * command name and parses the remaining arguments with Apache Commons CLI against that command's
 * own options. It then dispatches to a handler. Handlers share static state: the parsed command
 * line, the current command, the verbose flag, and the output and input files and streams.
 * extractOut and extractIn open those streams, and execute's finally block flushes and closes
 * them. Each handled failure prints a message plus the current command's usage and returns its own
 * code.
 */
package org.jalrenor.security.cli;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyPair;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jalrenor.security.crypto.EncodedKeyPair;
import org.jalrenor.security.crypto.EncodingType;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.file.SecurityFolderHelper;

public class JFrogCryptoMain {
    /**
     * Prefix of every usage line; the placeholder is printed literally, never substituted.
     */
    static final String CMD_USAGE = "java -jar jfrog-crypto-${version}.jar ";

    /**
     * Marker for standard input with -i or -d, or standard output with -o; it is also what
     * extractIn and extractOut assume when -i or -o is absent.
     */
    static final String DEFAULT_IN_OUT = "-";

    /**
     * Command names match case-insensitively, because valueOf gets the upper-cased first argument.
     * Each constant carries the only options its parser will accept, so HELP and CONVERT accept
     * none.
     */
    enum Command {
        HELP("Display the help"),
        GENKEY("Generate an RSA key", KEY_OPTION, OUT_OPTION, SIZE_OPTION, VERBOSE_OPTION),
        ENCRYPT("Encrypt the clear text data provided", KEY_OPTION, IN_OPTION, DATA_OPTION, OUT_OPTION, VERBOSE_OPTION),
        DECRYPT("Decrypt or validate the encrypted data provided", KEY_OPTION, IN_OPTION, DATA_OPTION, OUT_OPTION, CHECK_OPTION, VERBOSE_OPTION),
        CONVERT("Convert keys to and from JFrog format - WIP");

        /**
         * Filled once per constant by the constructor; an empty set makes internalExecute skip
         * option parsing and leave parse null.
         */
        final Options options = new Options();
        final String description;

        Command(String description, Option... opts) {
            this.description = description;
            for (Option opt : opts) {
                options.addOption(opt);
            }
        }

        /**
         * Lower-case form used in usage lines and messages, e.g. GENKEY becomes genkey.
         */
        public String cmdName() {
            return name().toLowerCase();
        }
    }

    // The command options
    static final Option VERBOSE_OPTION = new Option("v", "verbose", false, "Activate verbose messages");
    static final Option KEY_OPTION = new Option("k", "key", true, "The key file to use for encrypting or decrypting data");
    static final Option IN_OPTION = new Option("i", "input-file", true, "The input file to encrypt or decrypt content");
    static final Option DATA_OPTION = new Option("d", "data", true, "The input data. You can use '-' for standard IN");
    static final Option OUT_OPTION = new Option("o", "output-file", true, "The output file. You can use '-' for standard OUT");
    /**
     * Parsed by genkey as an integer; when absent the size is 2048.
     */
    static final Option SIZE_OPTION = new Option("s", "size", true, "Key size from 512 to 2048");
    /**
     * Read only for decrypt; with it, data is validated and nothing goes to the output writer.
     */
    static final Option CHECK_OPTION = new Option("c", "check", false, "Just validate the data was encrypted by the given key");

    // Set by main
    static CommandLine parse;
    /**
     * Read by returnError to pick the usage text and by writeEncryptDecrypt to choose between
     * encrypting and decrypting.
     */
    static Command current;

    // Set by commands
    static boolean verbose;

    static File keyFile;
    static String error;

    static File outFile;
    /**
     * Opened by extractOut and written by writeToOut and by genkey's key writer.
     */
    static BufferedWriter outWriter;

    static File inFile;
    static BufferedReader inReader;

    // ========================
    // Main methods
    // ========================
    public static void main(String[] args) {
        // The code from execute becomes the process exit status: 0 on success, otherwise one of
        // the error codes chosen below.
        System.exit(execute(args));

    }

    // ========================
    // Main logic
    // ========================
    public static int execute(String[] args) {
        // The finally block runs on every return and on unchecked exceptions too, so a partly
        // written output file is still flushed and closed.
        try {
            return internalExecute(args);
        } finally {
            closeCleanly(outFile, outWriter);
            closeCleanly(inFile, inReader);
        }
    }

    /**
     * For 'encrypt -k key.pem -d hello', args[0] selects ENCRYPT, the other four arguments are
     * parsed against its options, and encryptDecrypt does the rest. Codes set here are 41 for no
     * arguments, 42 for an unknown command, 43 for unparseable options and 44 for help on an
     * unknown command.
     */
    private static int internalExecute(String[] args) {

        if (args == null || args.length == 0) {
            usage(true);
            return 41;
        }

        String cmd = args[0];

        Command command;
        try {
            command = Command.valueOf(cmd.toUpperCase());
        } catch (IllegalArgumentException e) {
            System.err.println("Unknown command '" + cmd + "'\n" + e.getMessage());
            usage(true);
            return 42;
        }

        // Reset because the field is static and survives earlier execute calls; for option-less
        // commands it stays null, so their handlers must not read it.
        parse = null;
        if (!command.options.getOptions().isEmpty()) {
            // Remove command from args
            String[] realArgs = new String[args.length - 1];
            if (realArgs.length > 0) {
                System.arraycopy(args, 1, realArgs, 0, args.length - 1);
            }

            DefaultParser parser = new DefaultParser();

            try {
                // With stopAtNonOption false, a dash token that is not in the command's set raises
                // ParseException instead of being kept as a plain argument.
                parse = parser.parse(command.options, realArgs, false);
            } catch (ParseException e) {
                System.err.println("Could not parse options for command '" + cmd + "'\n" + e.getMessage());
                usage(true, command);
                return 43;
            }
        }

        current = command;
        switch (current) {
            case HELP:
                // HELP has no options, so args[1] is read raw. 'help genkey' prints genkey's
                // option table on standard out, while plain 'help' prints the one-line summary of
                // every command.
                if (args.length > 1) {
                    String helpCmd = args[1];
                    try {
                        Command helpCommand = Command.valueOf(helpCmd.toUpperCase());
                        usage(false, helpCommand);
                        return 0;
                    } catch (IllegalArgumentException e) {
                        System.err.println("Cannot print help for unknown command '" + helpCmd + "'\n" + e.getMessage());
                        return 44;
                    }
                }

                System.out.println("For detail help type 'help commandName'");
                usage(false);

                return 0;
            case GENKEY:
                return genkey();
            case ENCRYPT:
                return encryptDecrypt();
            case DECRYPT:
                return encryptDecrypt();
            case CONVERT:
                return convert();
        }

        // Reached only by a constant that has no case above, since every case returns.
        System.err.println("Command '" + cmd + "' not implemented!");
        usage(true);
        return 52;
    }

    static int genkey() {

        // A value such as '1024' replaces this default. A value such as '1k' fails with 45 before
        // any output is opened.
        int size = 2048;
        if (parse.hasOption(SIZE_OPTION.getOpt())) {
            String s = parse.getOptionValue(SIZE_OPTION.getOpt());
            try {
                size = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return returnError(45, "Size should be an integer! Got '" + s + "'");
            }
        }

        // Set before extractOut so its 'Out to' message obeys the flag.
        verbose = parse.hasOption(VERBOSE_OPTION.getOpt());

        int r = extractOut();
        if (r != 0) {
            return r;
        }

        // The key is made only after the output target is open, so an existing output file stops
        // the command before generation.
        KeyPair keyPair = JFrogCryptoHelper.generateKeyPair(size);
        EncodedKeyPair encodedKeyPair = JFrogCryptoHelper.encodeKeyPair(keyPair);

        try {
            // Folder permissions are set before the key is written and file permissions after it.
            // Both steps are skipped for standard out, where outFile stays null.
            if (outFile != null) {
                SecurityFolderHelper.setPermissionsOnSecurityFolder(outFile.getParentFile());
            }

            SecurityFolderHelper.writeKeyToWriter(encodedKeyPair, outWriter);

            if (outFile != null) {
                SecurityFolderHelper.setPermissionsOnSecurityFile(outFile.toPath());
            }

        } catch (IOException e) {
            System.err.println("Could not write key due to: " + e.getMessage());
            if (verbose) {
                e.printStackTrace();
            }
            // Code 53 is also used by encryptDecrypt for a missing key file.
            return 53;
        }

        return 0;
    }

    static int encryptDecrypt() {
        // Checks run in a fixed order: key option, input source, key-file existence, then output.
        // This way no output file is created when an earlier check fails.
        if (!parse.hasOption(KEY_OPTION.getOpt())) {
            return returnError(46, "The key is mandatory to " + current.cmdName() + " data");
        }

        verbose = parse.hasOption(VERBOSE_OPTION.getOpt());

        String msg = "You can pass either pass an input file or inline data stream";
        // Exactly one of -i and -d is allowed; equal presence means both were given (47) or
        // neither was (48).
        if (parse.hasOption(IN_OPTION.getOpt()) == parse.hasOption(DATA_OPTION.getOpt())) {
            if (parse.hasOption(IN_OPTION.getOpt())) {
                return returnError(47, msg + ", but not both of them!");
            } else {
                return returnError(48, msg + ", but at least one of them!");
            }
        }

        // Checked before extractOut, so a missing key file never leaves an empty output file
        // behind.
        File keyFile = new File(parse.getOptionValue(KEY_OPTION.getOpt()));
        if (!keyFile.exists()) {
            return returnError(53, "The key file '" + keyFile.getAbsolutePath() + "' does not exists!");
        }

        int r;

        if ((r = extractOut()) != 0) return r;

        KeyPair keyPair = SecurityFolderHelper.getKeyPairFromFile(keyFile);
        EncodedKeyPair encodeKeyPair = JFrogCryptoHelper.encodeKeyPair(keyPair);
        // One wrapper, built with the master-key encoding type from the key pair read from the
        // file, serves every line.
        EncryptionWrapper encryptionWrapper = EncryptionWrapperFactory.createKeyWrapper(null, EncodingType.ARTIFACTORY_MASTER, encodeKeyPair);

        // "-d -" reads standard input, as the data option's description says.
        if (!parse.hasOption(DATA_OPTION.getOpt()) || DEFAULT_IN_OUT.equals(parse.getOptionValue(DATA_OPTION.getOpt()))) {

            // Reached for -i FILE, -i - or -d -; without -i, extractIn falls back to standard
            // input.
            if ((r = extractIn()) != 0) return r;

            // Input is processed line by line. Each line is encrypted or decrypted on its own and
            // followed by CRLF, whatever the platform; check mode writes nothing.
            while (true) {
                try {
                    // readLine strips the line terminator, so input ending in LF or CRLF yields
                    // the same bare lines.
                    String line = inReader.readLine();
                    if (line == null) {
                        break;
                    }

                    // The first failing line ends the command with its code; lines before it are
                    // already written and flushed.
                    if ((r = writeEncryptDecrypt(encryptionWrapper, line)) != 0) {
                        return r;
                    }

                    if (!parse.hasOption(CHECK_OPTION.getOpt()) && (r = writeToOut("\r\n")) != 0) {
                        return r;
                    }

                } catch (IOException e) {
                    if (verbose) e.printStackTrace();
                    return returnError(58, "Could not write line due to: " + e.getMessage());
                }
            }
        } else {
            // Inline data is one value and is written without a trailing line break, unlike the
            // line-by-line path.
            String inputData = parse.getOptionValue(DATA_OPTION.getOpt());

            if ((r = writeEncryptDecrypt(encryptionWrapper, inputData)) != 0) return r;

            return 0;
        }

        return 0;
    }

    private static int writeEncryptDecrypt(EncryptionWrapper encryptionWrapper, String inputData) {
        String outData;
        // ENCRYPT takes the else branch; only DECRYPT reads -c.
        if (current == Command.DECRYPT) {

            if (parse.hasOption(CHECK_OPTION.getOpt())) {
                // Validation has two stages: data the wrapper does not recognise gives 3, and
                // recognised data that fails to decrypt gives 4.
                if (!encryptionWrapper.isEncodedByMe(inputData)) {
                    System.err.println("Data not encoded by this wrapper");
                    return 3;
                }
                try {
                    encryptionWrapper.decryptIfNeeded(inputData);

                } catch (Exception e) {
                    if (verbose) e.printStackTrace();
                    System.err.println("Data not encrypted by this key");
                    return 4;
                }

                // The success message goes to standard out directly, not to outWriter, so an
                // output file given with -o is created but receives nothing in check mode.
                System.out.println("Data correctly encrypted by given key");
                return 0;

            } else {
                outData = encryptionWrapper.decryptIfNeeded(inputData).getDecryptedData();
            }
        } else {
            outData = encryptionWrapper.encryptIfNeeded(inputData);
        }

        return writeToOut(outData);
    }

    static int convert() {
        return 0;
    }

    /**
     * Flushing after each write makes every processed line reach its target at once; code 54 marks
     * a failed write.
     */
    private static int writeToOut(String data) {
        try {
            outWriter.write(data);
            outWriter.flush();
            return 0;
        } catch (IOException e) {
            System.err.println("Could not write data due to: " + e.getMessage());
            if (verbose) {
                e.printStackTrace();
            }
            return 54;
        }
    }

    /**
     * Chooses the output target: '-' or no -o means standard out. Any other value is a file path
     * that must not exist yet (55); its missing parent folders are created before the writer
     * opens, and an open failure gives 52.
     */
    private static int extractOut() {
        String out = DEFAULT_IN_OUT;
        if (parse.hasOption(OUT_OPTION.getOpt())) {
            out = parse.getOptionValue(OUT_OPTION.getOpt());
        }

        if (DEFAULT_IN_OUT.equals(out)) {
            // A writer already held in the field is kept, and a notice is printed instead of
            // wrapping standard out again.
            if (outWriter == null) {
                outWriter = new BufferedWriter(new PrintWriter(System.out));
            } else {
                System.out.println("Using Test Output");
            }
        } else {
            if (verbose) {
                System.out.println("Out to '" + out + "'");
            }
            outFile = new File(out);

            // Never overwrite an existing file
            if (outFile.exists()) {
                return returnError(55, "Could not output to existing file '" + outFile.getAbsolutePath() + "'");
            }

            try {
                // getAbsoluteFile gives a non-null parent even for a bare name such as 'key.txt'.
                outFile.getAbsoluteFile().getParentFile().mkdirs();
                outWriter = new BufferedWriter(new FileWriter(outFile));
            } catch (IOException e) {
                if (verbose) e.printStackTrace();

                return returnError(52, "Could not create writer to out file '"
                    + outFile.getAbsolutePath()
                    + "' due to: "
                    + e.getMessage());
            }
        }

        return 0;
    }

    /**
     * Mirrors extractOut for input: '-' or no -i reads standard input; otherwise the file must
     * exist (56) and open (57).
     */
    private static int extractIn() {
        String in = DEFAULT_IN_OUT;
        if (parse.hasOption(IN_OPTION.getOpt())) {
            in = parse.getOptionValue(IN_OPTION.getOpt());
        }

        if (DEFAULT_IN_OUT.equals(in)) {
            // As with output, a reader already in the field is kept.
            if (inReader == null) {
                inReader = new BufferedReader(new InputStreamReader(System.in));
            } else {
                System.out.println("Using Test Input");
            }
        } else {
            if (verbose) {
                System.out.println("In from '" + in + "'");
            }
            inFile = new File(in);

            if (!inFile.exists()) {
                return returnError(56, "Could not input from non existing file '" + inFile.getAbsolutePath() + "'");
            }

            try {
                inReader = new BufferedReader(new FileReader(inFile));
            } catch (IOException e) {
                if (verbose) e.printStackTrace();

                return returnError(57, "Could not create reader from in file '"
                    + inFile.getAbsolutePath()
                    + "' due to: "
                    + e.getMessage());
            }
        }

        return 0;
    }

    // ========================
    // Helpers
    // ========================
    private static void usage(boolean error, Command... cmds) {
        // Text is built in memory first so the same message can go to standard error or standard
        // out, as the error flag says.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        if (cmds == null || cmds.length == 0) {
            cmds = Command.values();
        }

        // Several commands give a one-line summary such as '...
        // [help,genkey,encrypt,decrypt,convert] [options...]'. Exactly one gives the Commons CLI
        // option table, 80 columns wide with a description padding of 3.
        if (cmds.length != 1) {
            printWriter.append(CMD_USAGE);
            printWriter.append("[");

            boolean first = true;
            for (Command command : cmds) {
                if (!first) {
                    printWriter.append(",");
                }

                printWriter.append(command.cmdName());

                first = false;
            }

            printWriter.append("] ");
            printWriter.append("[options...]");
        } else {
            HelpFormatter helpFormatter = new HelpFormatter();
            helpFormatter.printHelp(
                printWriter, 80,
                CMD_USAGE + cmds[0].cmdName(),
                null,
                cmds[0].options,
                HelpFormatter.DEFAULT_LEFT_PAD,
                3,
                "JFrog Crypto CLI");
        }

        printWriter.flush();
        printWriter.close();

        String outMessage = stringWriter.toString();
        if (error) {
            System.err.println(outMessage);
        } else {
            System.out.println(outMessage);
        }
    }

    /**
     * Prints the message and then the current command's option help on standard error, and passes
     * the code back so callers can return it in one statement.
     */
    private static int returnError(int code, String msg) {
        System.err.println(msg);
        usage(true, current);
        return code;
    }

    /**
     * Flushes any flushable handle but closes it only when a file is attached, so wrappers over
     * standard out and standard in stay open. With verbose on, a failure prints the stack trace
     * instead of the one-line message.
     */
    private static void closeCleanly(File file, Closeable handle) {
        if (handle instanceof Flushable) {
            try {
                ((Flushable) handle).flush();
            } catch (IOException e) {
                if (verbose) e.printStackTrace();
                else
                    System.err.println("Could not close flush handle due to " + e.getMessage());
            }
        }

        if (file != null && handle != null) {
            try {
                handle.close();
            } catch (IOException e) {
                if (verbose) e.printStackTrace();
                else
                    System.err.println("Could not close handle on '" + file.getAbsolutePath() + "' due to " + e.getMessage());
            }
        }
    }
}
