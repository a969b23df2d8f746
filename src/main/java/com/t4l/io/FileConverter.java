/*
 * Runs a file conversion either inside this VM or in a child JVM that re-enters through main,
 * chosen by the useSeparateProcess preference. In the child, main builds the named converter
 * subclass and prints every TaskDescription property change to standard output as a TaskChange
 * line. In the parent, one monitor thread parses those lines back into the caller's
 * TaskDescription while a second echoes standard error. Cancelling the parent's task destroys the
 * child, and a nonzero exit on an uncancelled task raises a RuntimeException, which convert
 * answers by converting in this VM.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class FileConverter
{
	/**
	 * Registered as a cancel listener, so cancelling the task kills the child process.
	 */
	private static class DestroyProcessChangeListener implements ChangeListener
	{
		Process process;
		DestroyProcessChangeListener(Process p) { process = p; }
		public void stateChanged( ChangeEvent e )
		{
			process.destroy();
		}
	}
	
	private static class MonitorErrorStreamThread extends Thread
	{
		Process process;
		MonitorErrorStreamThread( Process p ) { super( "Monitoring System.err for conversion process" ); process = p; }
		@Override
		public void run()
		{
			InputStream in = null;
			try
			{
				in = process.getErrorStream();
				BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
				// Reads until the child closes its error stream, echoing each line that ignore
				// does not match.
				for( String s=br.readLine(); s!=null; s=br.readLine() )
				{
					if( !FileConverter.ignore( s ) )
					{
						System.err.println( "External Process: " + s );
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			finally
			{
				if( in != null )
				{
					try
					{
						in.close();
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	private static class MonitorInputStreamThread extends Thread
	{
		Process process;
		TaskDescription taskDescription;
		MonitorInputStreamThread( Process p, TaskDescription td )
		{
			super( "Monitoring System.out for conversion process" );
			process = p;
			taskDescription = td;
		}
		
		@Override
		public void run()
		{
			// The task stays indeterminate until the child sends an indeterminate line of its own.
			taskDescription.setIndeterminate( true );
			
			InputStream in = null;
			try
			{
				in = process.getInputStream();
				BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
				for( String s=br.readLine(); s!=null; s=br.readLine() )
				{
					boolean consumed = false;
					if( consumed == false && s.startsWith( TASK_CHANGE ) )
					{
						consumed = true;
						// For the line "TaskChange progress 42", skipping the prefix and its space
						// leaves "progress 42", so key is "progress" and value is "42", giving
						// setProgress(42).
						s = s.substring( TASK_CHANGE.length()+1 );
						int i = s.indexOf( ' ' );
						String key = s.substring( 0, i );
						String value = s.substring( i+1 );
						if( "max".equals( key ) )
						{
							taskDescription.setMaximum( Integer.parseInt( value ) );
						}
						else if( "progress".equals( key ) )
						{
							taskDescription.setProgress( Integer.parseInt( value ) );
						}
						else if( "note".equals( key ) )
						{
							taskDescription.setNote( value );
						}
						else if( "indeterminate".equals( key ) )
						{
							taskDescription.setIndeterminate( Boolean.parseBoolean( value ) );
						}
						else if( "hideable".equals( key ) )
						{
							taskDescription.setHideable( Boolean.parseBoolean( value ) );
						}
						else if( "finished".equals( key ) && "true".equals( value ) )
						{
							taskDescription.finish();
						}
						else if( "cancelled".equals( key ) && "true".equals( value ) )
						{
							taskDescription.cancel();
						}
						else
						{
							// Any other key, and finished or cancelled with a value other than
							// true, is stored through setValue.
							taskDescription.setValue( key, value );
						}
					}
					// Lines that were not TaskChange reports are echoed unless ignore matches
					// them.
					if( consumed == false && FileConverter.ignore( s ) == false )
					{
						System.out.println( "External Process: " + s );
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			finally
			{
				if( in != null )
				{
					try
					{
						in.close();
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private static boolean ignore( String s )
	{
		// Matching is case-insensitive, by substring, against a fixed set of noise messages; a
		// matching line is dropped from both echoes.
		s = s.toLowerCase();
		if ( s.contains( "manifest" ) ) return true;
		if ( s.contains( "that blank lines separate individual sections in both your" ) ) return true;
		if ( s.contains( "java.util.jar.attributes" ) ) return true;
		return false;
	}

	
	/**
	 * The prefix written by main's listener in the child and read by MonitorInputStreamThread in
	 * the parent, so both sides must agree on it.
	 */
	private static String TASK_CHANGE = "TaskChange";

	private static String formatPathList( String pathList )
	{
		// Strips one pair of surrounding quotes and ensures a trailing separator, e.g.
		// "\"a.jar:b.jar\"" becomes "a.jar:b.jar:" where the separator is a colon.
		if( pathList.startsWith( "\"" ) && pathList.endsWith( "\"" ) )
		{
			pathList = pathList.substring( 1, pathList.length()-1 );
		}
		if( pathList.endsWith( File.pathSeparator ) == false )
		{
			pathList += File.pathSeparator;
		}
		return pathList;
	}
	
	
	/**
	 * Child entry point; the arguments are the converter class name, source path, destination path
	 * and settings, in the order createProcess appends them.
	 */
	public static void main( String[] args )
	{
		if( OSTricks.usingMac )
		{
			System.setProperty( "java.awt.headless", "true" );
		}
		try
		{
			final TaskDescription taskDescription = new TaskDescription();
			// Each change is printed as "TaskChange name value" so the parent's monitor thread can
			// mirror it.
			taskDescription.addPropertyChangeListener(
					new PropertyChangeListener() 
					{
						public void propertyChange( PropertyChangeEvent evt ) 
						{
							System.out.println( TASK_CHANGE + " " + evt.getPropertyName() + " " + evt.getNewValue() );
						}
					} );
				final Class<?> theClass = Class.forName( args[0] );
				final File sourceFile = new File( args[1] );
				File destFile = new File( args[2] );
				
				String settings = args[3];
				// The converter class needs a public no-argument constructor for newInstance.
				FileConverter converter = (FileConverter)theClass.newInstance();
				StringBuffer sb = new StringBuffer();
				sb.append( converter.getClass().getName() + ".doConvert(" );
				sb.append( sourceFile.getAbsolutePath() + ", " );
				sb.append( destFile.getAbsolutePath() + ", " );
				sb.append( settings + ", taskDescription )" );
				System.out.println( "invoking " + sb );
				converter.doConvert( sourceFile, destFile, settings, taskDescription, true );
				// Exit status 0 means success and 1 means any exception; the parent reads this
				// through exitValue.
				System.exit( 0 );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.exit( 1 );
		}
	}

	/**
	 * Read once per instance; with no roaming preferences the conversion always runs in this VM,
	 * otherwise the default is a child process.
	 */
	boolean useSeparateProcess = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getBoolean( "fileConversion.useSeparateProcess",  true );
	public void convert( File sourceFile, File destFile, String settings, TaskDescription taskDescription )
	{
		// A null task is replaced so every later step can report progress unconditionally.
		if( taskDescription == null )
		{
			taskDescription = new TaskDescription();
		}
		if( useSeparateProcess() == false )
		{
			doConvert( sourceFile, destFile, settings, taskDescription, false );
		}
		else
		{
			try
			{
				doConvertInSeparateProcess( sourceFile, destFile, settings, taskDescription );
			}
			catch( RuntimeException e )
			{
				// Any RuntimeException from the child-process path, including a missing java
				// executable or a failed child, falls back to converting in this VM.
				doConvert( sourceFile, destFile, settings, taskDescription, false );
			}
		}
	}
	private String getJavaExecutablePath()
	{
		// First tries java.home/bin/java; on Windows this path is returned without an existence
		// check.
		String s = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
		File file = new File( s );
		if( ( file.exists() ) || ( OSTricks.usingWindows ) )
		{
			//pass
		}
		else
		{
			s = System.getProperty( "sun.boot.library.path" );

			// Otherwise keeps sun.boot.library.path up to its last separator and appends
			// Home/bin/java, e.g. "/x/Libraries" gives "/x/Home/bin/java"; if that is absent too,
			// the thrown RuntimeException makes convert fall back to this VM.
			s = s.substring( 0, s.lastIndexOf( File.separator ) + 1 );

			s = s + "Home" + File.separator + "bin" + File.separator + "java";
			
			file = new File( s );
			if( file.exists() )
			{
				//pass
			}
			else
			{
				System.err.println( "sun.boot.library.path = " + System.getProperty( "sun.boot.library.path" ) );
				throw new RuntimeException( "could not identify java executable" );
			}
		}
		return s;
	}
	private Process createProcess( File sourceFile, File destFile, String settings ) throws IOException
	{
		// The child gets this VM's class path, library path and security policy so it can load the
		// same converter classes.
		String javaExecutablePath = getJavaExecutablePath(); 
		String classPath = formatPathList( System.getProperty( "java.class.path" ) );
		String libraryPath = formatPathList( System.getProperty( "java.library.path" ) );
		String securityPolicy = System.getProperty( "java.security.policy" );
		

		List<String> commands = new Vector<String>();
		commands.add(javaExecutablePath );
		commands.add( "-classpath" );
		commands.add( classPath );

		commands.add( "-Djava.library.path=" + libraryPath );
		if( OSTricks.usingMac )
		{
			// On macOS the child is asked for the same 32- or 64-bit data model as this VM.
			if( "32".equals( System.getProperty( "sun.arch.data.model" ) ) )
			{
				commands.add( "-d32" );
			}
			else if( "64".equals( System.getProperty( "sun.arch.data.model" ) ) )
			{
				commands.add( "-d64" );
			}
		}

		if( securityPolicy != null )
		{
			commands.add( "-Djava.security.policy=" + securityPolicy );
		}
		commands.add( FileConverter.class.getName() );
		commands.add( this.getClass().getName() );
		commands.add( sourceFile.getAbsolutePath() );
		commands.add( destFile.getAbsolutePath() );
		commands.add( settings );
		
		System.out.println( "Executing: " + commands );
		
		// The array form of exec passes each argument whole, so paths containing spaces stay
		// single arguments.
		return Runtime.getRuntime().exec( commands.toArray( new String[commands.size()] ) );
	}
	protected abstract void doConvert( File sourceFile, File destFile, String settings, TaskDescription taskDescription, boolean inChildProcess );
	private void doConvertInSeparateProcess( File sourceFile, File destFile, String settings, TaskDescription taskDescription )
	{
		Process process;
		try
		{
			process = createProcess( sourceFile, destFile, settings );
		}
		catch( IOException e )
		{
			RuntimeException e2 = new RuntimeException();
			e2.initCause( e );
			throw e2;
		}
		taskDescription.addCancelListener( new DestroyProcessChangeListener( process ) );
		
		// Both output streams are drained on their own threads, because an undrained pipe can fill
		// and block the child.
		Thread monitorInputStream = new MonitorInputStreamThread( process, taskDescription );
		monitorInputStream.start();
		
		Thread monitorErrStream = new MonitorErrorStreamThread( process );
		monitorErrStream.start();

		boolean finished = false;
		// Interrupts are ignored and waitFor is retried until the child has exited.
		while( !finished )
		{
			try
			{
				process.waitFor();
				finished = true;
			}
			catch( InterruptedException e )
			{
				//pass
			}
		}
		// A child that failed (status 1) and was not cancelled throws, like a failed conversion in
		// this VM; otherwise the task finishes once the child exits.
		if( process.exitValue() != 0 && taskDescription.isCancelled() == false )
		{
			throw new RuntimeException( "the conversion process exited with status " + process.exitValue() );
		}
		// A cancelled child also reaches this step, so the task is finished even after a cancel.
		taskDescription.finish();
	}
	
	public boolean useSeparateProcess()
	{
		// Public and not final, so a subclass can choose its mode regardless of the preference.
		return useSeparateProcess;
	}
}
