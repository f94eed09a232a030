/*
 * Rewrites every file in a folder so that six sensor columns have zero mean within that file. Each
 * comma-separated line is parsed from fields 1 to 6 into per-column lists. The means of those
 * lists are computed, and the file is then overwritten with the same number of rows, each a
 * leading 0 followed by the six centered values.
 */
package de.dfki.inquisitor.ml.dl4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ZeroMeanNorm {
	
	public ZeroMeanNorm(String folderURL) throws FileNotFoundException, IOException{
		
		File folder = new File(folderURL); 
		File[] listOfFiles = folder.listFiles();
		// Files are handled one by one, and each uses only its own means; a subdirectory or
		// unreadable entry throws and stops the remaining files.
		for(File f: listOfFiles){
			ArrayList<Double> accX = new ArrayList<Double>(),
				accY = new ArrayList<Double>(),
				accZ = new ArrayList<Double>(),
				gyroX = new ArrayList<Double>(),
				gyroY = new ArrayList<Double>(),
				gyroZ = new ArrayList<Double>();
		
			String line = "";
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
				while ((line = br.readLine()) != null) {
					String[] parts = line.split(",");
					// Field 0 is never kept, and a line with fewer than seven fields throws.
					accX.add(Double.parseDouble(parts[1]));
					accY.add(Double.parseDouble(parts[2]));
					accZ.add(Double.parseDouble(parts[3]));
					gyroX.add(Double.parseDouble(parts[4]));
					gyroY.add(Double.parseDouble(parts[5]));
					gyroZ.add(Double.parseDouble(parts[6]));
				}
			}
			double meanAccX = 0, meanAccY = 0, meanAccZ = 0, meanGyroX = 0, meanGyroY = 0, meanGyroZ = 0;
			for (int i = 0; i < accX.size(); i++) {
				meanAccX += accX.get(i);
				meanAccY += accY.get(i);
				meanAccZ += accZ.get(i);
				meanGyroX += gyroX.get(i);
				meanGyroY += gyroY.get(i);
				meanGyroZ += gyroZ.get(i);
			}
			// For example, accX values 1.0 and 3.0 give a mean of 2.0 and are written as -1.0 and
			// 1.0; an empty file gives NaN here but writes no rows.
			meanAccX /= accX.size();
			meanAccY /= accY.size();
			meanAccZ /= accZ.size();
			meanGyroX /= gyroX.size();
			meanGyroY /= gyroY.size();
			meanGyroZ /= gyroZ.size();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < accX.size(); i++) {
				// Field 0 of every output row becomes 0.
				sb.append(Integer.toString(0));
				sb.append(',');
				sb.append(Double.toString(accX.get(i) - meanAccX));
				sb.append(',');
				sb.append(Double.toString(accY.get(i) - meanAccY));
				sb.append(',');
				sb.append(Double.toString(accZ.get(i) - meanAccZ));
				sb.append(',');
				sb.append(Double.toString(gyroX.get(i) - meanGyroX));
				sb.append(',');
				sb.append(Double.toString(gyroY.get(i) - meanGyroY));
				sb.append(',');
				sb.append(Double.toString(gyroZ.get(i) - meanGyroZ));
				sb.append('\n');
			}

			// The normalized file replaces the read one, with or without a trailing separator in
			// folderURL.
			PrintWriter pw = new PrintWriter(f);
			pw.write(sb.toString());
			pw.close();
		}
		System.out.println("Zero Means Set");
	}
}
