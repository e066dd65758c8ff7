-- A DT declaration with three wares, each with a presented document (sortIndex 5)
insert into Instance (id, type) values (811020001, 1010);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811020001, 'J-NEXT', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811020011, 1110, 811020001, 1, 1, 'Bolts');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811020012, 1110, 811020001, 2, 2, 'Nuts');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811020013, 1110, 811020001, 3, 3, 'Screws');
insert into DTPresentedDocument (id, ware, sortIndex, prDocumentNumber) values (811020021, 811020011, 5, 'D-1');
insert into DTPresentedDocument (id, ware, sortIndex, prDocumentNumber) values (811020022, 811020012, 5, 'D-2');
insert into DTPresentedDocument (id, ware, sortIndex, prDocumentNumber) values (811020023, 811020013, 5, 'D-3');
