/*
 * Turns a Shape description into a new preset shape object by reading only its type and calling
 * the matching no-argument constructor. The class is package-private and cannot be instantiated,
 * so code in this package goes through the static createShape method alone. A type with no case
 * falls out of the switch and ends in an IllegalStateException rather than a null result.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PresetShape;

final class ShapeFactory
{

	/**
	 * The private constructor stops instances from being made, since the class only carries a
	 * static method.
	 */
	private ShapeFactory()
	{
	}

	/**
	 * No other part of data reaches the returned object, because every constructor here is called
	 * without arguments; the caller must copy any further settings from data onto the result
	 * itself.
	 */
	public static PresetShape createShape( final Shape data )
	{
		// A null type makes the switch throw NullPointerException before any case is tested, and a
		// null data argument fails the same way on the field access.
		switch ( data.type )
		{
			// Each case builds a fresh object, so two calls with the same type never share one
			// instance.
			case ARROW_RIGHT :
				return new ArrowRightShape( );
			case ARROW_LEFT :
				return new ArrowLeftShape( );
			case ARROW_UP :
				return new ArrowUpShape( );
			case ARROW_DOWN :
				return new ArrowDownShape( );
			case ARROW_LEFT_RIGHT :
				return new ArrowLeftRightShape( );
			case ARROW_UP_DOWN :
				return new ArrowUpDownShape( );
			case ARROW_QUAD :
				return new ArrowQuadShape( );
			case TRIANGLE_ISOSCELES :
				return new TriangleIsoscelesShape( );
			case TRIANGLE_RIGHT :
				return new TriangleRightShape( );
			case PARALLELOGRAM :
				return new ParallelogramShape( );
			case DIAMOND :
				return new DiamondShape( );
			case PENTAGON :
				return new PentagonShape( );
			case HEXAGON :
				return new HexagonShape( );
			case OCTAGON :
				return new OctagonShape( );
			case CAN :
				return new CanShape( );
			case CUBE :
				return new CubeShape( );
			case FOLDER_CORNER :
				return new FolderCornerShape( );
			case BEVEL :
				return new BevelShape( );
			case SMILEY_FACE :
				return new SmileyFaceShape( );
			case SUN :
				return new SunShape( );
			case MOON :
				return new MoonShape( );
			case LIGHTNING_BOLT :
				return new LightningBoltShape( );
			case HEART :
				return new HeartShape( );
			case BRACKET_LEFT :
				return new BracketLeftShape( );
			case BRACKET_RIGHT :
				return new BracketRightShape( );
			case BRACKET_PAIR :
				return new BracketPairShape( );
			case BRACE_LEFT :
				return new BraceLeftShape( );
			case BRACE_RIGHT :
				return new BraceRightShape( );
			case BRACE_PAIR :
				return new BracePairShape( );
			// The flowchart types keep the same one-to-one mapping; a new type constant needs its
			// own case here, or it reaches the exception below.
			case FLOWCHART_PROCESS :
				return new FlowchartProcessShape( );
			case FLOWCHART_PROCESS_ALTERNATE :
				return new FlowchartProcessAlternateShape( );
			case FLOWCHART_PROCESS_PREDEFINED :
				return new FlowchartProcessPredefinedShape( );
			case FLOWCHART_DECISION :
				return new FlowchartDecisionShape( );
			case FLOWCHART_DATA :
				return new FlowchartDataShape( );
			case FLOWCHART_STORAGE_INTERNAL :
				return new FlowchartStorageInternalShape( );
			case FLOWCHART_DOCUMENT :
				return new FlowchartDocumentShape( );
			case FLOWCHART_MULTIDOCUMENT :
				return new FlowchartMultiDocumentShape( );
			case FLOWCHART_TERMINATOR :
				return new FlowchartTerminatorShape( );
			case FLOWCHART_PREPARATION :
				return new FlowchartPreparationShape( );
			case FLOWCHART_MANUAL_INPUT :
				return new FlowchartManualInputShape( );
			case FLOWCHART_MANUAL_OPERATION :
				return new FlowchartManualOperationShape( );
			case FLOWCHART_CONNECTOR :
				return new FlowchartConnectorShape( );
			case FLOWCHART_CONNECTOR_OFFPAGE :
				return new FlowchartConnectorOffpageShape( );
			case FLOWCHART_PUNCHED_CARD :
				return new FlowchartPunchedCardShape( );
			case FLOWCHART_PUNCHED_TAPE :
				return new FlowchartPunchedTapeShape( );
			case FLOWCHART_SUMMING_JUNCTION :
				return new FlowchartSummingJunctionShape( );
			case FLOWCHART_OR :
				return new FlowchartOrShape( );
			case FLOWCHART_COLLATE :
				return new FlowchartCollateShape( );
			case FLOWCHART_DELAY :
				return new FlowchartDelayShape( );
			case FLOWCHART_MAGNETIC_DISK :
				return new FlowchartMagneticDiskShape( );
			case FLOWCHART_DISPLAY :
				return new FlowchartDisplayShape( );
			case FLOWCHART_MAGNETIC_DRUM :
				return new FlowchartMagneticDrumShape( );
			case FLOWCHART_EXTRACT :
				return new FlowchartExtractShape( );
			case FLOWCHART_MERGE :
				return new FlowchartMergeShape( );
			case FLOWCHART_SORT :
				return new FlowchartSortShape( );
			case FLOWCHART_STORAGE_ONLINE :
				return new FlowchartStorageOnlineShape( );
			case FLOWCHART_MAGNETIC_TAPE :
				return new FlowchartMagneticTapeShape( );
		}
		// Reached by any type without a case, since the switch has no default branch; the message
		// embeds the type's string form, so the failing constant can be read from the log.
		throw new IllegalStateException( "Type " + data.type + " is not predefined." );
	}
}
